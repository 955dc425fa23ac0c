/*
 * Parcelable holder for seven string fields of a merchant address, written and read in a fixed
 * matching order.
 */
package cn.dorvovan.smartconnect.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MerchantInfoEntity implements Parcelable {

	public String company;
	public String city;
	public String street;
	public String house;
	public String location;
	public String country;
	public String zip;
	
	public static final Creator<MerchantInfoEntity> CREATOR = new Creator<MerchantInfoEntity>() {
		
		@Override
		public MerchantInfoEntity createFromParcel(Parcel source) {
			return new MerchantInfoEntity(source);
		}

		@Override
		public MerchantInfoEntity[] newArray(int size) {
			return new MerchantInfoEntity[size];
		}
	};

	public MerchantInfoEntity() {}

	/**
	 * Read order must mirror writeToParcel. Any field may be null, because writeString and
	 * readString both carry null through.
	 */
	protected MerchantInfoEntity(Parcel in) {
		this.company = in.readString();
		this.city = in.readString();
		this.street = in.readString();
		this.house = in.readString();
		this.location = in.readString();
		this.country = in.readString();
		this.zip = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.company);
		dest.writeString(this.city);
		dest.writeString(this.street);
		dest.writeString(this.house);
		dest.writeString(this.location);
		dest.writeString(this.country);
		dest.writeString(this.zip);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
