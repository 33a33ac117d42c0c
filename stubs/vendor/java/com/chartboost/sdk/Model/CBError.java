// Stand-in for the Chartboost SDK's errors (com.chartboost.sdk.Model.CBError).
package com.chartboost.sdk.Model;

public class CBError {
    public enum CBImpressionError { SESSION_NOT_STARTED, NO_AD_FOUND }
}
