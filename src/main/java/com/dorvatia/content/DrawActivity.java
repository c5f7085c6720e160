/*
 * Subclasses RubioFragment without adding or overriding any member.
 */
package com.dorvatia.content;

import com.dorvatia.base.RubioFragment;

public class DrawActivity extends RubioFragment {

}
