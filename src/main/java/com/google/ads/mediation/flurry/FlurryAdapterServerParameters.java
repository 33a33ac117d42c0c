package com.google.ads.mediation.flurry;

import com.google.ads.mediation.MediationServerParameters;

/**
 * <p>
 * {@link FlurryAdapterServerParameters} is server specific parameters for the
 * {@link FlurryAdapter}.
 * </p>
 * <p>
 * The {@link Parameter} annotation indicates which fields need to be filled
 * from the server. The name in {@link Parameter} is the key for which to look
 * for a value when parsing the server data.
 * </p>
 * 
 */
public final class FlurryAdapterServerParameters extends
		MediationServerParameters {

	/**
	 * The API key of the project. This parameter is required.
	 */
	@Parameter(name = "projectApiKey")
	public String projectApiKey;
	
	/**
	 * A string representing an ad space that should be used when requesting
	 * an ad from Flurry. This parameter is optional.
	 */
	@Parameter(name = "adSpaceName", required = false)
	public String adSpaceName;

}
