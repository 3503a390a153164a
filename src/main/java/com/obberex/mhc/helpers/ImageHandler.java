/*
 * Declares how a component starts capturing or picking an image, each taking a
 * PageLayoutFragment.ImageHandlerResponse callback.
 */
package com.obberex.mhc.helpers;

import com.obberex.mhc.PageLayoutFragment;

public interface ImageHandler {
    public void initiateImageCapture(PageLayoutFragment.ImageHandlerResponse cb);
    public void initiateImageSelection(PageLayoutFragment.ImageHandlerResponse cb);
}
