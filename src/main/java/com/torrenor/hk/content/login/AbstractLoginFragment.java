/*
 * Common base type for the login screens, adding nothing to AbstractFragment.
 */
package com.torrenor.hk.content.login;

import com.torrenor.hk.AbstractFragment;

public class AbstractLoginFragment extends AbstractFragment {
}
