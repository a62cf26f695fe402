package com.brivalor.stdapp;

import android.os.Bundle;

import com.brivalor.tritonapp.app.FragmentUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FavoritesWidgetTest {

    @Test
    public void favoritesAndTheirListAreShownWithoutDeclarationData() {
        // Declared by MainActivity / MediaInfoPagerWidget with a "Class" only: no "Bundles", no "DataUrl"
        Bundle declaration = new Bundle();
        declaration.putString("Class", FavoriteMediaListWidget.class.getName());

        assertTrue(FragmentUtil.shouldBeDisplayed(new FavoritesWidget(), null, null, declaration));
        assertTrue(FragmentUtil.shouldBeDisplayed(new FavoriteMediaListWidget(), null, null, declaration));
    }
}
