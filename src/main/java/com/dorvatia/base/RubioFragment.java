/*
 * Empty fragment base type that every activity's inner fragment here extends.
 */
package com.dorvatia.base;

import android.app.Fragment;

public class RubioFragment extends Fragment {

}
