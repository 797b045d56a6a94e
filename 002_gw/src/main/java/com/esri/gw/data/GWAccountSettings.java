/*
 * A plain holder for an account's print task, geocode service and geometry service, as filled by
 * AccountSettingsHandler. Each one is null when its key is missing from the settings file, and
 * nothing here checks or defaults them.
 */
package com.esri.gw.data;

// service settings of an account
public class GWAccountSettings {

	private String printServiceTask;
	private String geocodeService;
	private String geometryService;

	public String getPrintServiceTask() {
		return printServiceTask;
	}

	public void setPrintServiceTask(String printServiceTask) {
		this.printServiceTask = printServiceTask;
	}

	public String getGeocodeService() {
		return geocodeService;
	}

	public void setGeocodeService(String geocodeService) {
		this.geocodeService = geocodeService;
	}

	public String getGeometryService() {
		return geometryService;
	}

	public void setGeometryService(String geometryService) {
		this.geometryService = geometryService;
	}
}
