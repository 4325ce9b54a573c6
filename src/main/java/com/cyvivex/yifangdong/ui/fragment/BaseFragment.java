package com.cyvivex.yifangdong.ui.fragment;

import android.support.v4.app.Fragment;

import java.lang.reflect.Field;

/**
 * Base fragment providing a name-based lookup of static int fields.
 */
public class BaseFragment extends Fragment {
    // Reads a static int field of the given class by name; 0 if it cannot be read
    public static int getId(String resourceName, Class<?> c) {
        int i = 0;
        try {
            Field idField = c.getDeclaredField(resourceName);
            // The field is static, so the object passed to getInt is ignored.
            i = idField.getInt(idField);
        } catch (Exception e) {
        }
        return i;
    }
}
