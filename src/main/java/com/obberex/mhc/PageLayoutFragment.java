/*
 * Shows a page whose content is described by JSON from the server or from the fragment arguments.
 * Arguments are read in onCreateView. Then, unless the page sits in a group, a background task
 * fetches the title, elements and theme. loadPageElements turns each JSON entry into a
 * PageLayoutElement and places its view in the header, scroll, footer or pinned-bottom region. The
 * fragment also acts as handler for the elements: pinned ones report heights to size the scroll
 * region, and image inputs go through permission requests, camera or gallery intents and a crop
 * step before the shared photoFile is handed to the stored ImageHandlerResponse.
 */
package com.obberex.mhc;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.helpers.APIResponseHandler;
import com.obberex.mhc.helpers.ImageHandler;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.PageLayoutElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as LayoutHandler so pinned elements can report their heights, and as ImageHandler so
 * elements can request a photo or a gallery image.
 */
public class PageLayoutFragment extends MhcFragment implements PageLayoutElement.LayoutHandler, ImageHandler {
    private static final String TAG = "PageLayoutFragment";
    /**
     * Stays empty unless set by the "user_item_id" argument or the setter. It keys the server-side
     * theme map and builds the nav route and the fallback link.
     */
    String pageLayoutId = "";
    String pageName = "";
    /**
     * Sent to the server, and passed to every element, only when it is non-empty.
     */
    String pageParameters = "";
    boolean fetchBeforeDisplay = true;
    /**
     * When true, no fetch is made and nav highlighting is skipped; the elements must come in the
     * "layout_elements" argument.
     */
    boolean isInGroup = false;

    private View rootView = null;
    /**
     * Starts as an empty array, so with no arguments and no fetch, loadPageElements places
     * nothing.
     */
    JSONArray layoutElements = new JSONArray();

    /**
     * Maps layout element ID to reported pixel height. It is recreated on every load, so only
     * heights reported for the current set of pinned elements count.
     */
    HashMap<String, Integer> elementSizeMap;
    /**
     * These lists are rebuilt by loadPageElements; allElements holds every created element,
     * scroll-area ones included, and is the target of the broadcast methods below.
     */
    ArrayList<PageLayoutElement> headerElements;
    ArrayList<PageLayoutElement> listElements;
    ArrayList<PageLayoutElement> footerElements;
    ArrayList<PageLayoutElement> pinnedElements;
    ArrayList<PageLayoutElement> allElements;

    int actionBarHeight = 0;
    /**
     * Request codes that tell apart the camera, gallery and crop results in onActivityResult.
     */
    static final int REQUEST_TAKE_PHOTO = 20;
    private static final int REQUEST_SELECT_IMAGE = 10;
    private static final int REQUEST_CROP_IMAGE = 30;
    /**
     * Permission request codes; onRequestPermissionsResult decides which flow to resume from these
     * alone.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 111;
    private static final int IMAGE_SELECTION_PERMISSION_REQUEST_CODE = 112;
    private final String CAMERA_PERMISSION = Manifest.permission.CAMERA;
    private final String READ_STORAGE_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;
    private final String WRITE_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Shared across the image flow: set by the camera or gallery step, overwritten by the crop
     * step, then given to the delegate.
     */
    File photoFile = null;
    /**
     * Only one delegate is kept; each initiate call replaces it, so the latest requester gets the
     * next image result.
     */
    ImageHandlerResponse imageHandlerDelegate = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.page_layout_with_scrollview, container, false);

        // Each argument key is optional; a missing key keeps the field default.
        if(getArguments().containsKey("user_item_id")) {
            pageLayoutId = getArguments().getString("user_item_id");
        }

        if(getArguments().containsKey("pageParameters")) {
            pageParameters = getArguments().getString("pageParameters");
        }

        if(getArguments().containsKey("layout_elements")) {
            String elementsArrayString = getArguments().getString("layout_elements");
            try {
                // Malformed JSON is ignored, leaving the empty array.
                layoutElements = new JSONArray(elementsArrayString);
            } catch (JSONException ignored) {}
        }

        if (getArguments().containsKey("theme_elements")) {
            String themeElementObjectString = getArguments().getString("theme_elements");
            try {
                JSONObject theme_elements = new JSONObject(themeElementObjectString);
                // Stored under pageLayoutId, which is why "user_item_id" must be read before this
                // block.
                MhcUser.getInstance().getServerSideThemes().put(pageLayoutId, theme_elements);
            } catch (JSONException ignored) {}

        }

        if(getArguments().containsKey("fetch_before_display")) {
            fetchBeforeDisplay = getArguments().getBoolean("fetch_before_display");
        }
        if(getArguments().containsKey("is_in_group")) {
            isInGroup = getArguments().getBoolean("is_in_group");
        }

        if(!isInGroup) {
            // For example, pageLayoutId "12" highlights the route "pagelayout/page-12".
            String pageRouteToHighlight = "pagelayout/page-" + pageLayoutId;
            UIHelper.selectLinkInNavMenu(pageRouteToHighlight);
        }

        // Keeps this instance, and so its fields, when the activity is recreated.
        setRetainInstance(true);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(!isInGroup) {
            // The fragment is passed both as the API response handler and as the layout handler;
            // the task fills pageName, layoutElements and the theme before loading.
            task = new FetchPageLayoutElementTask(context, this, this);
            task.execute((Void) null);
        } else {
            // Inside a group the layout elements are passed in as arguments - so start loading
            // the view right away
            if(layoutElements != null && layoutElements.length() > 0) {
                // With an empty or missing argument array the page stays blank.
                loadPageElements();
            }
        }

    }

    /**
     * Fetches again even for a grouped page; on success every region is cleared and rebuilt.
     */
    public void refreshDataFromServer() {
        task = new FetchPageLayoutElementTask(context, this, this);
        task.execute((Void) null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Hides the info-content action for layout pages.
        MenuItem item = menu.findItem(R.id.action_infoContent);
        item.setVisible(false);
    }

    /**
     * Posts the page ID, form factor and optional parameters. It writes the response into the
     * fragment fields, then sets the title, shows points and builds the views.
     */
    private class FetchPageLayoutElementTask extends MHCAsyncTask {

        APIResponseHandler apiHandler = null;
        PageLayoutElement.LayoutHandler layoutHandler = null;

        public FetchPageLayoutElementTask(Context context, APIResponseHandler apiHandler, PageLayoutElement.LayoutHandler layoutHandler) {
            super(context);
            this.apiHandler = apiHandler;
            this.layoutHandler = layoutHandler;
        }

        protected Boolean doInBackground(Void... params) {
            try {
                String apiURL = Utils.getUrlForApi("getPageLayoutForID/");
                List<NameValuePair> postParams = new ArrayList<>();
                postParams.add(new NameValuePair("pageLayoutID", pageLayoutId));
                postParams.add(new NameValuePair("formFactor", MhcUser.getInstance().getFormFactor()));
                if(pageParameters != null && !pageParameters.isEmpty()) {
                    postParams.add(new NameValuePair("pageParameters", pageParameters));
                }
                JSONObject result = Utils.getAPIResult(apiURL, postParams);

                // getString throws when "status" is absent; the catch below turns that into a
                // failed result.
                String status = result.getString("status");

                if (status.equals("success")) {

                    if(result.has("extraData")) {
                        JSONObject extraData = result.getJSONObject("extraData");
                        // Points are stored here and shown by displayEarnedPoints in
                        // onPostExecute.
                        setUnReportedPoints(extraData);
                    }

                    JSONObject data = result.getJSONObject("data");
                    if(data.has("pageTitle")) {
                        pageName = data.getString("pageTitle");
                        screenName = pageName;
                    }

                    if(data.has("layoutElements")) {
                        // When the response has no "layoutElements", the previous array, possibly
                        // from arguments, is kept.
                        layoutElements =  data.getJSONArray("layoutElements");
                    }
                    if(data.has("themeElements")) {
                        JSONObject themeElements = data.getJSONObject("themeElements");
                        MhcUser.getInstance().getServerSideThemes().put(pageLayoutId, themeElements);
                    }

                } else {
                    // Records the failure so showError in onPostExecute can report it.
                    setError(result);
                    return false;
                }


            }
            catch (Exception ex) {
                // Any failure, whether network, JSON or a missing "data" key, is logged and
                // reported as false.
                Log.e(TAG, ex.toString());
                return false;
            }

            return true;
        }

        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (!success) {
                showError();
            } else {
                // Defensive code to make sure the fragment has been added to an activity.
                if(getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // Changes the title only when it differs from the fetched page name.
                if(!pageName.equals(getTitle())) {
                    setTitle(pageName);
                }

                displayEarnedPoints();

                loadPageElements();
            }

        }

    }

    /**
     * Routes elements in array order with a moving target. For [A, B, Scroll S, C, pinned P, D], A
     * and B go to the header, S to the scroll layout, C to the footer, and P and D to the pinned
     * region. Once an element is pinned, every later non-scroll element stays pinned.
     */
    private void loadPageElements() {
        // The theme is loaded first so each element's applyTheme below can use it.
        loadTheme(pageLayoutId);

        int screenWidth = UIHelper.getDeviceWidth(getActivity());
        LinearLayout headerView = (LinearLayout) rootView.findViewById(R.id.header_linearLayoutView);
        // Clearing each container keeps a refresh from adding duplicate views.
        headerView.removeAllViews();
        headerElements = new ArrayList<>();

        LinearLayout scrollView = (LinearLayout) rootView.findViewById(R.id.page_scrollLayout);
        scrollView.removeAllViews();
        listElements = new ArrayList<>();

        LinearLayout footerView = (LinearLayout) rootView.findViewById(R.id.footer_linearLayoutView);
        footerView.removeAllViews();
        footerElements = new ArrayList<>();

        LinearLayout pinnedView = (LinearLayout) rootView.findViewById(R.id.footer_pinned_linearLayoutView);
        pinnedView.removeAllViews();
        pinnedElements = new ArrayList<>();

        allElements = new ArrayList<>();

        elementSizeMap = new HashMap<>();

        // Defaults to a header
        LinearLayout currentView = headerView;
        ArrayList<PageLayoutElement> defaultList = headerElements;
        boolean isPinned = false;

        int numElements = layoutElements.length();
        for(int i=0;i<numElements;i++) {

            try {
                JSONObject element = layoutElements.getJSONObject(i);

                // Create the Page element object
                PageLayoutElement pageElement = PageLayoutElement.create(getActivity(), element, this);

                // A null element means create does not recognise the entry. Loading stops with the
                // upgrade dialog, and views already added stay shown.
                if (pageElement == null) {

                    String message = "You are using an older version of the app. To access the contents of this page, " +
                            "please visit the Play Store and upgrade to the latest version.";

                    UIHelper.showMessageDialog(getActivity(), message);
                    return;

                }

                allElements.add(pageElement);

                // Failing to parse the element's own data also stops the whole load.
                boolean loadDataSuccess = pageElement.loadData(element);

                if(!loadDataSuccess) {

                    String message = "You are using an older version of the app. To access the contents of this page, " +
                            "please visit the Play Store and upgrade to the latest version.";

                    UIHelper.showMessageDialog(getActivity(), message);
                    return;
                }

                pageElement.setPageParameters(pageParameters);
                // Every element reports API responses and image requests back to this fragment.
                pageElement.setApiResponseHandler(this);
                pageElement.setImageHandler(this);

                // If the element must be pinned to the bottom, pin it.
                if(pageElement.isPinToBottom()) {
                    currentView = pinnedView;
                    defaultList = pinnedElements;
                    isPinned = true;
                    // Only elements in the pinned region get the layout handler, so only they call
                    // setElementHeight.
                    pageElement.setLayoutHandler(this);
                }

                if (!pageElement.getElementType().equals(PageLayoutElement.LayoutElementType.ScrollAreaLayoutElement)) {
                    if (isPinned) {
                        // Non-scroll elements after the first pinned one also land in the pinned
                        // region, so they report heights too.
                        pageElement.setLayoutHandler(this);
                    }
                    defaultList.add(pageElement);
                    View pageElementView = pageElement.getPageElementView(getActivity(), screenWidth);
                    currentView.addView(pageElementView);
                }

                else {
                    // Scroll-area elements always go into the scroll layout, even after a pinned
                    // element.
                    LinearLayout currentScrollView = (LinearLayout) rootView.findViewById(R.id.page_scrollLayout);
                    View pageElementView = pageElement.getPageElementView(getActivity(), screenWidth);
                    currentScrollView.addView(pageElementView);
                    listElements.add(pageElement);

                    // Unless pinned, the elements after the scroll area go to the footer.
                    if (!isPinned) {
                        // Only switches while unpinned; a later scroll area leaves the footer as
                        // the target.
                        defaultList = footerElements;
                        currentView = footerView;
                    }

                }

                // Theme is applied after the element's view has been created and added.
                pageElement.applyTheme();

            } catch (JSONException e) {
                // A bad entry at one index is skipped; the loop goes on with the rest.
                Log.e(TAG, "EXCEPTION :" + e);
                e.printStackTrace();
            }
        }

        ScrollView scrollViewRootScrollView = (ScrollView) rootView.findViewById(R.id.page_scrollView);
        // Returns the rebuilt page to its top.
        scrollViewRootScrollView.smoothScrollTo(0,0);
        rootView.clearFocus();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Reset the screen name if necessary.
        if(!pageName.equals(getTitle())) {
            setTitle(getTitle());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Null until the first load, so stopping before any load is a no-op.
        if(allElements != null) {
            for(PageLayoutElement pageElement : allElements) {
                pageElement.onStop();
            }
        }
    }

    @Override
    public void navigateLink(String navLinkString) {

        if(navLinkString == null || navLinkString.isEmpty()) {
            // Construct the navlink
            navLinkString = "com.obberex://PageLayout/page-" + pageLayoutId;
        }
        super.navigateLink(navLinkString);
    }

    @Override
    public void setElementHeight(String elementID, int height) {

        elementSizeMap.put(elementID, height);
        int numPinnedElements = pinnedElements.size();

        if(elementSizeMap.size() == numPinnedElements) {
            int height1 = rootView.getHeight();
            int height2 = 0;
            for(PageLayoutElement element : pinnedElements) {
                String layoutElementid = element.getLayoutElementID();
                Integer thisHeight = elementSizeMap.get(layoutElementid);
                // Leaves the layout unchanged if a pinned element's own ID has not reported yet.
                if (thisHeight == null) {
                    return;
                }
                height2 += thisHeight;
            }

            LinearLayout listLayout = (LinearLayout) rootView.findViewById(R.id.page_linearLayoutView);
            // RelativeLayout params are used, so this layout is expected to sit in a
            // RelativeLayout.
            ViewGroup.LayoutParams params= new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height1 - height2 );
            listLayout.setLayoutParams(params);
        }

    }

    /**
     * Asks each element in load order; the first non-null answer wins, and null means no element
     * owns that input ID.
     */
    public JSONArray getUserInputValues(String inputElementID) {

        for(PageLayoutElement element  : allElements) {
            JSONArray data = element.getUserInputValues(inputElementID);
            if(data != null) {
                return data;
            }
        }

        return null;
    }

    public void displayErrorsInElement(String elementID, JSONArray jsonArray) {
        // Sent to every element; each decides from elementID whether the errors are its own.
        for(PageLayoutElement element  : allElements) {
            element.displayErrorsInElement(elementID, jsonArray);
        }
    }

    @Override
    public void initiateImageCapture(ImageHandlerResponse responseDelegate) {

        // The delegate is saved before the permission prompt so the later result can reach it.
        this.imageHandlerDelegate = responseDelegate;

        // From Android M on, runtime permissions must be granted before the camera flow starts;
        // older versions start it at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getActivity().requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, CAMERA_PERMISSION_REQUEST_CODE);
        } else {
            startCameraIntent();
        }
    }

    @Override
    public void initiateImageSelection(ImageHandlerResponse responseDelegate) {
        this.imageHandlerDelegate = responseDelegate;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The gallery flow asks only for the storage permissions.
            getActivity().requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, IMAGE_SELECTION_PERMISSION_REQUEST_CODE);
        } else {
            startImageSelection();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean CAMERA_PERM_DNA = false, STORAGE_PERM_DNA = false;
        boolean CAMERA_PERM = true, STORAGE_PERM = true;
        for (int indexOfPermissionInArray = 0; indexOfPermissionInArray < permissions.length; indexOfPermissionInArray++) {
            String permission = permissions[indexOfPermissionInArray];
            int result = grantResults[indexOfPermissionInArray];
            // Not granted and no rationale to show typically means the user chose not to be asked
            // again.
            if (!shouldShowRequestPermissionRationale(permission) && result != PackageManager.PERMISSION_GRANTED) {
                if (requestCode == CAMERA_PERMISSION_REQUEST_CODE)
                    CAMERA_PERM_DNA = true;
                else if (requestCode == IMAGE_SELECTION_PERMISSION_REQUEST_CODE)
                    STORAGE_PERM_DNA = true;

            } else {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == CAMERA_PERMISSION_REQUEST_CODE)
                        CAMERA_PERM = false;
                    else if (requestCode == IMAGE_SELECTION_PERMISSION_REQUEST_CODE)
                        STORAGE_PERM = false;
                }
            }
        }
        if (CAMERA_PERM_DNA) {
            UIHelper.showMessageDialog(getActivity(), getResources().getString(R.string.insufficient_perm),
                    getResources().getString(R.string.camera_perm_dna));
        } else if (STORAGE_PERM_DNA) {
            UIHelper.showMessageDialog(getActivity(), getResources().getString(R.string.insufficient_perm),
                    getResources().getString(R.string.storage_perm_dna));
        } else if (!CAMERA_PERM) {
            UIHelper.showMessageDialog(getActivity(), getResources().getString(R.string.insufficient_perm),
                    getResources().getString(R.string.camera_perm));
        } else if (!STORAGE_PERM) {
            UIHelper.showMessageDialog(getActivity(), getResources().getString(R.string.insufficient_perm),
                    getResources().getString(R.string.storage_perm));
        } else {
            // All requested permissions were granted, so the flow matching the request code
            // resumes.
            if (CAMERA_PERM && requestCode == CAMERA_PERMISSION_REQUEST_CODE)
                startCameraIntent();
            else if (STORAGE_PERM && requestCode == IMAGE_SELECTION_PERMISSION_REQUEST_CODE)
                startImageSelection();
        }

    }

    /**
     * Runs only if some app handles image capture. The camera writes the full image to a new file
     * through a FileProvider URI.
     */
    private void startCameraIntent() {

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {

            // Create the File where the photo should go
            try {
                photoFile = Utils.createImageFile(getActivity());
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e(TAG, "Cannot create file " + ex.toString());
                return;
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string must match the FileProvider declared for the app.
                Uri photoURI = FileProvider.getUriForFile(getActivity(),
                        "com.obberex.mhc.fileprovider",
                        photoFile);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO);
            }
        }

    }

    public void startImageSelection() {

        // Below KitKat a local-only GET_CONTENT picker is used; later versions pick from the
        // external images collection.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(intent, REQUEST_SELECT_IMAGE);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore
                    .Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, REQUEST_SELECT_IMAGE);
        }
    }

    /**
     * Camera results go on to the crop step, gallery results go straight to the delegate, and crop
     * results are saved over photoFile first. Any non-OK result reports failure with no file.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if(imageHandlerDelegate == null) {
            Log.e(TAG, "No image handler found ......");
        }

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == REQUEST_TAKE_PHOTO) {
                // The delegate is not called here; it hears about the photo only after the crop
                // step returns.
                performCrop(photoFile.getAbsolutePath());

            } else if (requestCode == REQUEST_SELECT_IMAGE) {
                Uri imageURI = intent.getData();
                String picturePath = Utils.getPathFromUri(getActivity(), imageURI);
                // The picked image's path replaces photoFile, so later steps work on that file.
                photoFile = new File(picturePath);
                if(imageHandlerDelegate != null) {
                    imageHandlerDelegate.processFinish(true, photoFile);
                }
            } else if (requestCode == REQUEST_CROP_IMAGE) {

                Bundle extras = intent.getExtras();
                // The cropped bitmap arrives in the "data" extra because the crop intent asked for
                // return-data.
                Bitmap thePic = extras != null ? extras.getParcelable("data") : null;
                boolean saved = false;
                // The cropped picture replaces the photo, which goes on to the input as a picked
                // image does.
                if (thePic != null) {
                    try (FileOutputStream out = new FileOutputStream(photoFile)) {
                        // JPEG at quality 90. A null bitmap, a failed compress or a write error
                        // leaves saved false, and the delegate then gets no file.
                        saved = thePic.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
                if(imageHandlerDelegate != null) {
                    imageHandlerDelegate.processFinish(saved, saved ? photoFile : null);
                }
            }
        } else {
            if(imageHandlerDelegate != null) {
                imageHandlerDelegate.processFinish(false, null);
            }
        }

    }

    /**
     * Requests a square crop scaled to 280 by 280. The read grant lets the crop app open the
     * FileProvider URI.
     */
    private void performCrop(String picUri) {
        try {

            //call the standard crop action intent (the user device may not support it)
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            //indicate image type and Uri
            Uri cropUri = FileProvider.getUriForFile(getActivity(),
                    "com.obberex.mhc.fileprovider",
                    new File(picUri));
            cropIntent.setDataAndType(cropUri, "image/*");
            // Without this flag the crop app could not read the content URI.
            cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            //set crop properties
            cropIntent.putExtra("crop", "true");
            //indicate aspect of desired crop
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            //indicate output X and Y
            cropIntent.putExtra("outputX", 280);
            cropIntent.putExtra("outputY", 280);
            //retrieve data on return
            cropIntent.putExtra("return-data", true);
            //start the activity - we handle returning in onActivityResult
            startActivityForResult(cropIntent, REQUEST_CROP_IMAGE);
        }
        //respond to users whose devices do not support the crop action
        catch (ActivityNotFoundException anfe) {
            //display an error message
            String errorMessage = "your device doesn't support the crop action!";
            // When no app handles the crop action, only this toast is shown.
            Toast toast = Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Receives true with the image file on success, or false with null on cancel or failed save.
     */
    public interface ImageHandlerResponse {
        void processFinish(boolean output, File photoFile);
    }

    public String getPageLayoutId() {
        return pageLayoutId;
    }

    public void setPageLayoutId(String pageLayoutId) {
        // A value set before onCreateView is replaced if the arguments contain "user_item_id".
        this.pageLayoutId = pageLayoutId;
    }

    public boolean isFetchBeforeDisplay() {
        return fetchBeforeDisplay;
    }

    public void setFetchBeforeDisplay(boolean fetchBeforeDisplay) {
        this.fetchBeforeDisplay = fetchBeforeDisplay;
    }
}
