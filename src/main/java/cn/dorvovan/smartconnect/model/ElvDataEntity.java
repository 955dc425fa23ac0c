/*
 * Parcelable holder for eight string fields, which are written and read in a fixed matching order.
 */
package cn.dorvovan.smartconnect.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ElvDataEntity implements Parcelable {

	public String gid;
	public String mid;
	public String vuNr;
	public String iban;
	public String aidName;
	public String cardExpiration;
	public String panSequenceNumber;
	public String signatureBase64;
	
	public static final Creator<ElvDataEntity> CREATOR = new Creator<ElvDataEntity>() {
		
		@Override
		public ElvDataEntity createFromParcel(Parcel source) {
			return new ElvDataEntity(source);
		}

		@Override
		public ElvDataEntity[] newArray(int size) {
			return new ElvDataEntity[size];
		}
	};

	public ElvDataEntity() {}

	/**
	 * Read order must mirror writeToParcel field for field. writeString accepts null and
	 * readString returns it, so any field may be absent.
	 */
	protected ElvDataEntity(Parcel in) {
		this.gid = in.readString();
		this.mid = in.readString();
		this.vuNr = in.readString();
		this.iban = in.readString();
		this.aidName = in.readString();
		this.cardExpiration = in.readString();
		this.panSequenceNumber = in.readString();
		this.signatureBase64 = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.gid);
		dest.writeString(this.mid);
		dest.writeString(this.vuNr);
		dest.writeString(this.iban);
		dest.writeString(this.aidName);
		dest.writeString(this.cardExpiration);
		dest.writeString(this.panSequenceNumber);
		dest.writeString(this.signatureBase64);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
