package com.esri.gw.search;

// search over the portal's groups
public class GWGroupSearch {
}
