package com.meldavo.map.logos;

/**
 * An exhibitor's logo placed on its booth in the logos layer.
 */
public class BoothIcon {

	private String exhibitorUuid;
	private String logoUrl;

	public BoothIcon(String exhibitorUuid, String logoUrl) {
		this.exhibitorUuid = exhibitorUuid;
		this.logoUrl = logoUrl;
	}

	public String getExhibitorUuid() {
		return exhibitorUuid;
	}

	public String getLogoUrl() {
		return logoUrl;
	}
}
