/*
 * Shows, in a fullscreen fragment, the video at the URL passed in argument "param1", using a
 * VideoView with a MediaController. A progress dialog stays up until the player is prepared.
 * Playback then seeks to stopPosition, which comes from saved state "pos" or from the position
 * captured when an error restarts the player. On completion, if "param2" supplied a quiz ID, a
 * confirm dialog offers to store it on MhcUser before leaving; otherwise the fragment exits at
 * once. exit finishes the activity on tablets and goes back on phones.
 */
package com.obberex.mhc;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.helpers.UIHelper;

import java.io.IOException;

public class VideoPlayer extends MhcFragment implements OnCompletionListener {

    private String url;
    /**
     * Defaults to empty, so onCompletion skips the quiz dialog when no "param2" is given.
     */
    private String quizID = "";

    private static final String TAG = "VideoPlayer";
    private View rootView;
    private VideoView mVideoView;
    /**
     * Playback position in milliseconds to seek to when the player is next prepared.
     */
    private int stopPosition = 0;

    public VideoPlayer() {
        this.setFullscreen(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setTitle(getResources().getString(R.string.video_player));

        rootView = inflater.inflate(R.layout.videoplayer, container, false);
        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without "param1", only a message dialog is shown and mVideoView stays null, so
        // onSaveInstanceState and onStop do nothing with it.
        if (getArguments().containsKey("param1")) {
            url = getArguments().getString("param1");

            if(getArguments().containsKey("param2"))
                quizID = getArguments().getString("param2");

            final Dialog mProgressDialog = UIHelper.getProgressDialog(context);

            if (getActivity() != null && (!getActivity().isFinishing())) {

                mProgressDialog.show();

                mVideoView = (VideoView) rootView.findViewById(R.id.surfacevideoview);
                // Restores the position that onSaveInstanceState stored under "pos".
                if (savedInstanceState != null) {
                    stopPosition = savedInstanceState.getInt("pos");
                }

                // The constructor anchors the controller, so the setAnchorView call below has no
                // effect.
                CustomController controller = new CustomController(context, mVideoView);
                controller.setMediaPlayer(mVideoView);
                controller.setAnchorView(mVideoView);

                mVideoView.setMediaController(controller);
                mVideoView.setVideoURI(Uri.parse(url));
                mVideoView.setOnCompletionListener(this);
                mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {

                        if (mProgressDialog != null && mProgressDialog.isShowing())
                            mProgressDialog.dismiss();

                        try {
                            // Seeks before starting so playback resumes at the position saved
                            // under "pos", or where an error stopped it; this is 0 on a first run.
                            // Exceptions from the view are ignored.
                            mVideoView.seekTo(stopPosition);
                            mVideoView.start();
                        } catch (Exception e) {
                        }
                    }
                });

                mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        Log.e(TAG, "Error playing video");
                        if (mProgressDialog != null && mProgressDialog.isShowing())
                            mProgressDialog.dismiss();
                        // The position is read before reset(), which discards it. Playback is then
                        // prepared in the background, and the prepared listener resumes it at that
                        // point. Returning true marks the error as handled, so MediaPlayer does not
                        // go on to call onCompletion.
                        int aux = mediaPlayer.getCurrentPosition();
                        mediaPlayer.reset();
                        try {
                            // Resets with the same URL; the prepared listener set above then
                            // dismisses nothing new and seeks to the saved position.
                            mediaPlayer.setDataSource(getActivity(),
                                    Uri.parse(url));
                            stopPosition = aux;
                            mediaPlayer.prepareAsync();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            // Returning false on a failed restart lets MediaPlayer call
                            // onCompletion, which leads to the quiz dialog or exit.
                            return false;
                        } catch (SecurityException e) {
                            e.printStackTrace();
                            return false;
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            return false;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return false;
                        }
                        return true;
                    }
                });
            }

        } else {
            UIHelper.showMessageDialog(context, "Video is not available.");
        }

        // Phones may rotate with the sensor while the video plays; tablets keep their orientation.
        if (!UIHelper.isTablet(getActivity())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Hides the info action and shows a cancel action whose view leaves the player through
        // exit.
        menu.findItem(R.id.action_infoContent).setVisible(false);
        MenuItem cancel = menu.findItem(R.id.action_cancel);
        cancel.setVisible(true);
        TextView tv = (TextView) cancel.getActionView();
        tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exit();
            }
        });
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (mVideoView != null) {
            // Saved only while the view is alive; onStop nulls it, so a save after onStop stores
            // no position.
            savedInstanceState.putInt("pos", mVideoView.getCurrentPosition());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mVideoView != null) {
            // Detaches the controller and drops the view reference once the fragment is no longer
            // visible.
            mVideoView.setMediaController(null);
            mVideoView = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if(!quizID.isEmpty()) {
            final MHCDialog dialog = new MHCDialog(getActivity(), MHCDialog.DialogType.CONFIRM);
            OnClickListener positiveListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Stores the quiz ID on the MhcUser instance, then leaves the player; "Not
                    // now" leaves without storing it.
                    MhcUser.getInstance().setQuizIdToStart(quizID);
                    exit();
                }
            };
            OnClickListener negativeListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    exit();
                }
            };

            dialog.setTitle(context.getResources().getString(R.string.health_video));
            dialog.setMessage(context.getResources().getString(R.string.take_quiz_alert));
            dialog.setPositiveButtonLabel(context.getResources().getString(R.string.ok));
            dialog.setNegativeButtonLabel(context.getResources().getString(R.string.not_now));
            dialog.setPositiveListener(positiveListener);
            dialog.setNegativeListener(negativeListener);
            dialog.show();
        } else {
            exit();
        }

    }

    /**
     * Tablets finish the hosting activity; phones go through onBackPressed.
     */
    private void exit(){
        if (UIHelper.isTablet(getActivity()))
            getActivity().finish();
        else
            getActivity().onBackPressed();
    }

    private class CustomController extends MediaController {

        public CustomController(Context context,View view) {
            super(context);
            // Anchoring must call the superclass directly because this class's own setAnchorView
            // does nothing.
            super.setAnchorView(view);
        }

        // Anchoring is done once in the constructor; later calls are ignored
        @Override
        public void setAnchorView(View view) {

        }
    }
}
