/*
 * Carries currency conversion data across processes as a Parcelable. Four fields are loosely typed
 * Serializables, and amountString and currencyString turn them into text.
 */
package cn.dorvovan.smartconnect.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.math.BigDecimal;

public class DccDataEntity implements Parcelable {

	/**
	 * Declared as Serializable, so any serializable type, a BigDecimal for example, can be stored
	 * and parceled.
	 */
	public Serializable effectiveRate;
	public Serializable markUpRate;
	public int regionSchemaIndicator;
	public Serializable amount;
	public Serializable currencyCode;
	
	public static final Creator<DccDataEntity> CREATOR = new Creator<DccDataEntity>() {
		
		@Override
		public DccDataEntity createFromParcel(Parcel source) {
			return new DccDataEntity(source);
		}

		@Override
		public DccDataEntity[] newArray(int size) {
			return new DccDataEntity[size];
		}
	};

	public DccDataEntity() {}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side alone shifts
	 * every later field.
	 */
	protected DccDataEntity(Parcel in) {
		this.effectiveRate = in.readSerializable();
		this.markUpRate = in.readSerializable();
		this.regionSchemaIndicator = in.readInt();
		this.amount = in.readSerializable();
		this.currencyCode = in.readSerializable();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(this.effectiveRate);
		dest.writeSerializable(this.markUpRate);
		dest.writeInt(this.regionSchemaIndicator);
		dest.writeSerializable(this.amount);
		dest.writeSerializable(this.currencyCode);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String amountString() {
		if (amount instanceof BigDecimal) {
			// toPlainString avoids exponent notation, so new BigDecimal("1E+3") gives "1000"
			// rather than "1E+3".
			return ((BigDecimal) amount).toPlainString();
		}
		// Other types fall back to toString, and a null amount stays null instead of becoming the
		// text "null".
		return amount == null ? null : amount.toString();
	}

	public String currencyString() {
		return currencyCode == null ? null : currencyCode.toString();
	}
}
