/*
 * Declares native methods only, so the work happens in native code. Each takes an AssetManager or
 * a long named as a matrix address, and all but two also take an int array.
 */
package com.renrirex.core;

import android.content.res.AssetManager;

public class RenrirexSDK {

	public native boolean KjZ_emdvAmEgNwcrhv94DQ(AssetManager mgr);

	public native int [] vkjfMfDJgdurJz5iGQJGFQ(long matAddrInput);

	public native double detectBlurID(long matAddrInput, int[] hueHistogram);

	public native double detectBlurSelfie(long matAddrInput, int[] hueHistogram);

	public native double detectDarkID(long matAddrInput, int[] hueHistogram);

	public native double detectDarkSelfie(long matAddrInput, int[] hueHistogram);

	public native float[] csceQth_nugTJfFcOSKR0A(long matAddrInput, int[] hueHistogram);
}
