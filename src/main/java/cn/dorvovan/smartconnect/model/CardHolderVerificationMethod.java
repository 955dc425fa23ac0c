/*
 * Lists the ways a cardholder can be verified; InquireResultEntity carries the value as a
 * Serializable.
 */
package cn.dorvovan.smartconnect.model;

import java.io.Serializable;

public enum CardHolderVerificationMethod implements Serializable {
	PIN,
	PASSCODE,
	SIGNATURE,
	NONE
}
