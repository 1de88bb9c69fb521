package com.amap.api.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the AMap map SDK's fragment (the SDK is not served by any registry, and a map
 * renderer is not rebuilt here): it shows a plain background and hands out one {@link AMap} that
 * keeps the markers and camera it is given.
 */
public class SupportMapFragment extends Fragment {
    private final AMap map = new AMap();

    public AMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity());
        view.setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
        return view;
    }
}
