package com.google.android.gms.ads.lite;

public final class R
{
	private R() {}

	public static final class attr
	{
		private attr()
		{
		}

		public static final int adSize = 2130903078;
		public static final int adSizes = 2130903079;
		public static final int adUnitId = 2130903080;
	}

	public static final class style
	{
		private style()
		{
		}

		public static final int Theme_IAPTheme = 2131689753;
	}

	public static final class styleable
	{
		private styleable()
		{
		}

		public static final int[] AdsAttrs = {2130903078, 2130903079, 2130903080};
		public static final int AdsAttrs_adSize = 0;
		public static final int AdsAttrs_adSizes = 1;
		public static final int AdsAttrs_adUnitId = 2;
	}
}
