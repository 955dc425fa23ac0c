/*
 * Holds the outcome of a transaction inquiry as a Parcelable, so it can cross a Binder call. The
 * parcel layout is a fixed sequence that mixes strings, ints, enums written as Serializable, a
 * nullable Boolean encoded by SerializableUtils, and three nested Parcelables. The reading
 * constructor and writeToParcel must stay in lockstep. toCallbackJson exports a subset of the
 * fields as flat JSON, with nulls replaced by empty strings.
 */
package cn.dorvovan.smartconnect.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class InquireResultEntity implements Parcelable {

	/**
	 * Plain int written first in the parcel; it is exported unchanged as "result".
	 */
	public int result;
	public String responseMessage;
	public String merchantID;
	public String terminalID;
	public String currencyCode;
	public String amount;
	public String tipAmount;
	public String cashbackAmount;
	public String cardNumber;
	public String cardIssuer;
	public String cardDataEntry;
	public String approvedCode;
	public String referenceNumber;
	public String traceNumber;
	public String invoiceNumber;
	public String date;
	public String time;
	public String emvAid;
	public String emvAppLable;
	public String trasanctionID;
	/**
	 * Exported under the JSON key "transactionType", whose spelling differs from this field name.
	 */
	public int transacitonType;
	public String sequenceNumber;
	public String batchNumber;
	public String receiptNumber;
	public String externalTransactionID;
	public CardProduct cardProduct;
	/**
	 * Boxed so it can hold true, false or null; it is parceled through SerializableUtils to keep
	 * the null case.
	 */
	public Boolean pinOk;
	/**
	 * May be null; writeParcelable records the null, and readParcelable returns null for it.
	 */
	public MerchantInfoEntity merchantInfo;
	public CardHolderVerificationMethod cardHolderVerificationMethod;
	public ElvDataEntity elvData;
	public String blikCode;
	public String blikTransactionRef;
	public String totalAmount;
	public DccDataEntity dccData;
	
	public static final Creator<InquireResultEntity> CREATOR = new Creator<InquireResultEntity>() {
		
		@Override
		public InquireResultEntity createFromParcel(Parcel source) {
			return new InquireResultEntity(source);
		}

		@Override
		public InquireResultEntity[] newArray(int size) {
			return new InquireResultEntity[size];
		}
	};

	public InquireResultEntity() {}

	/**
	 * Every read must match the position and type of the write in writeToParcel; inserting a field
	 * on one side only shifts all later fields.
	 */
	protected InquireResultEntity(Parcel in) {
		this.result = in.readInt();
		this.responseMessage = in.readString();
		this.merchantID = in.readString();
		this.terminalID = in.readString();
		this.currencyCode = in.readString();
		this.amount = in.readString();
		this.tipAmount = in.readString();
		this.cashbackAmount = in.readString();
		this.cardNumber = in.readString();
		this.cardIssuer = in.readString();
		this.cardDataEntry = in.readString();
		this.approvedCode = in.readString();
		this.referenceNumber = in.readString();
		this.traceNumber = in.readString();
		this.invoiceNumber = in.readString();
		this.date = in.readString();
		this.time = in.readString();
		this.emvAid = in.readString();
		this.emvAppLable = in.readString();
		this.trasanctionID = in.readString();
		this.transacitonType = in.readInt();
		this.sequenceNumber = in.readString();
		this.batchNumber = in.readString();
		this.receiptNumber = in.readString();
		this.externalTransactionID = in.readString();
		// readSerializable returns null when null was written, so the cast also yields null rather
		// than failing.
		this.cardProduct = (CardProduct) in.readSerializable();
		this.pinOk = SerializableUtils.readNullableBoolean(in);
		// The class loader of this class is passed so the nested Parcelable class can be found
		// when the object is rebuilt.
		this.merchantInfo = in.readParcelable(getClass().getClassLoader());
		this.cardHolderVerificationMethod = (CardHolderVerificationMethod) in.readSerializable();
		this.elvData = in.readParcelable(getClass().getClassLoader());
		this.blikCode = in.readString();
		this.blikTransactionRef = in.readString();
		this.totalAmount = in.readString();
		this.dccData = in.readParcelable(getClass().getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.result);
		dest.writeString(this.responseMessage);
		dest.writeString(this.merchantID);
		dest.writeString(this.terminalID);
		dest.writeString(this.currencyCode);
		dest.writeString(this.amount);
		dest.writeString(this.tipAmount);
		dest.writeString(this.cashbackAmount);
		dest.writeString(this.cardNumber);
		dest.writeString(this.cardIssuer);
		dest.writeString(this.cardDataEntry);
		dest.writeString(this.approvedCode);
		dest.writeString(this.referenceNumber);
		dest.writeString(this.traceNumber);
		dest.writeString(this.invoiceNumber);
		dest.writeString(this.date);
		dest.writeString(this.time);
		dest.writeString(this.emvAid);
		dest.writeString(this.emvAppLable);
		dest.writeString(this.trasanctionID);
		dest.writeInt(this.transacitonType);
		dest.writeString(this.sequenceNumber);
		dest.writeString(this.batchNumber);
		dest.writeString(this.receiptNumber);
		dest.writeString(this.externalTransactionID);
		dest.writeSerializable(this.cardProduct);
		SerializableUtils.writeNullableBoolean(dest, this.pinOk);
		dest.writeParcelable(this.merchantInfo, flags);
		dest.writeSerializable(this.cardHolderVerificationMethod);
		dest.writeParcelable(this.elvData, flags);
		dest.writeString(this.blikCode);
		dest.writeString(this.blikTransactionRef);
		dest.writeString(this.totalAmount);
		dest.writeParcelable(this.dccData, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Builds JSON from a subset of the fields. Fields such as cashbackAmount, the EMV fields,
	 * merchantInfo, elvData and dccData are left out. Null strings become "", and trasanctionID
	 * goes out as "transactionId".
	 */
	public JSONObject toCallbackJson() throws JSONException {
		JSONObject o = new JSONObject();
		o.put("result", result);
		o.put("responseMessage", nullSafe(responseMessage));
		o.put("transactionId", nullSafe(trasanctionID));
		o.put("referenceNumber", nullSafe(referenceNumber));
		o.put("approvedCode", nullSafe(approvedCode));
		o.put("amount", nullSafe(amount));
		o.put("totalAmount", nullSafe(totalAmount));
		o.put("tipAmount", nullSafe(tipAmount));
		o.put("currencyCode", nullSafe(currencyCode));
		o.put("date", nullSafe(date));
		o.put("time", nullSafe(time));
		o.put("traceNumber", nullSafe(traceNumber));
		o.put("invoiceNumber", nullSafe(invoiceNumber));
		o.put("sequenceNumber", nullSafe(sequenceNumber));
		o.put("batchNumber", nullSafe(batchNumber));
		o.put("merchantID", nullSafe(merchantID));
		o.put("terminalID", nullSafe(terminalID));
		o.put("cardNumber", nullSafe(cardNumber));
		o.put("cardIssuer", nullSafe(cardIssuer));
		// A null product becomes "", and VISA becomes "VISA".
		o.put("cardProduct", cardProduct == null ? "" : cardProduct.name());
		o.put("transactionType", transacitonType);
		return o;
	}

	/**
	 * Turns null into "" so that every exported string key is present in the JSON with a non-null
	 * value.
	 */
	private static String nullSafe(String s) {
		return s == null ? "" : s;
	}
}
