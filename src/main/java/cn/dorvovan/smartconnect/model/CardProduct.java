/*
 * Lists card schemes; InquireResultEntity parcels one, and name() goes into its callback JSON, so
 * renaming a constant changes that output.
 */
package cn.dorvovan.smartconnect.model;

import java.io.Serializable;

public enum CardProduct implements Serializable {
	
	UNKNOW,
	VISA,
	MASTER,
	CUP,
	JCB,
	AMEX,
	DISCOVERY,
	NONE,
	JCBANDVISA,
	TROY,
	UNIONPAY,
	RUPAY,
	PURE,
	GIROCARD 
}
