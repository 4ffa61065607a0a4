package com.cylara.news.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Shared by a browser screen and its web fragment: the fragment posts true while web content plays
 * full screen and false when it leaves, and the screen hides or shows its bars to match.
 */
public class BrowserViewModel extends ViewModel {

    /**
     * Holds no value until the fragment first posts, so observers are not called before then.
     */
    private final MutableLiveData<Boolean> showFullScreenLiveData = new MutableLiveData<>();

    public MutableLiveData<Boolean> getShowFullScreenLiveData() {
        return showFullScreenLiveData;
    }
}
