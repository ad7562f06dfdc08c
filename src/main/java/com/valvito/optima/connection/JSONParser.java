package com.valvito.optima.connection;

import com.valvito.optima.beans.AppCategory;
import com.valvito.optima.beans.Event;
import com.valvito.optima.beans.EventsList;
import com.valvito.optima.beans.LiveViewCategory;
import com.valvito.optima.beans.LiveViewGroup;
import com.valvito.optima.beans.LiveViewItem;
import com.valvito.optima.beans.NeData;
import com.valvito.optima.beans.Report;
import com.valvito.optima.beans.ReportDefinition;
import com.valvito.optima.beans.ReportItem;
import com.valvito.optima.beans.Result;
import com.valvito.optima.util.Constants;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * contains the methods needed to parse JSON data received from web-server
 * 
 */
public class JSONParser {

	/**
	 * On success the body must hold a "data" object with an "auth-token" string. If either is
	 * missing, getJSONObject or getString throws JSONException instead of returning a failed
	 * Result. On failure the data stays unset.
	 */
	public static Result parseAuthToken(JSONObject jObject) throws JSONException {

		Result result = parseResult(jObject);
		if (result.isSuccess()) {
			result.setData(jObject.getJSONObject("data").getString("auth-token"));
		}

		return result;
	}

	/**
	 * Every parse method starts here. The "success" key is required: getBoolean throws
	 * JSONException when it is absent or not a boolean. Message and trace are read only for failed
	 * responses, and both are optional, so a failure may carry neither.
	 */
	public static Result parseResult(JSONObject jObject) throws JSONException {

		Result result = new Result();

		result.setSuccess(jObject.getBoolean("success"));

		// if this is a failed request, then we'll get an error message and
		// trace
		if (!result.isSuccess()) {
			if (jObject.has("message")) {
				result.setMessage(jObject.getString("message"));
			}
			if (jObject.has("trace")) {
				result.setTrace(jObject.getString("trace"));
			}
		}

		return result;
	}

	/**
	 * Builds one NeData for each element of the "data" array, which must hold only objects. A
	 * single non-object element aborts the whole parse with JSONException. Every key is optional,
	 * and an absent key leaves the bean's default. An empty array gives an empty list, not null.
	 */
	public static Result parseNeData(JSONObject jObject) throws JSONException {
		JSONObject tempObject;
		NeData neData;
		// parse the result from the server
		Result result = parseResult(jObject);
		// if it was a success, get the data object
		if (result.isSuccess()) {
			// get the array of NE data objects
			JSONArray dataJsonArray = jObject.getJSONArray("data");
			// create a list of NeData objects to hold the data
			ArrayList<NeData> neDataList = new ArrayList<NeData>();

			// loop through the array and build the NE data objects
			for (int i = 0; i < dataJsonArray.length(); i++) {
				tempObject = dataJsonArray.getJSONObject(i);
				// create a new ne data object
				neData = new NeData();
				// set all the applicable values
				if (tempObject.has("name")) {
					neData.setName(tempObject.getString("name"));
				}
				if (tempObject.has("pkID")) {
					neData.setPkID(tempObject.getInt("pkID"));
				}
				if (tempObject.has("jTimeZone")) {
					neData.setjTimeZone(tempObject.getString("jTimeZone"));
				}
				if (tempObject.has("sne")) {
					neData.setSne(tempObject.getInt("sne"));
				}
				if (tempObject.has("metaDataHolder")) {
					JSONObject metaDataJson = tempObject.getJSONObject("metaDataHolder");
					if (metaDataJson.has("type_id")) {
						neData.setTypeId(metaDataJson.getInt("type_id"));
					}
					if (metaDataJson.has("category")) {
						neData.setCategory(metaDataJson.getString("category"));
					}
					if (metaDataJson.has("root_path")) {
						neData.setRootPath(metaDataJson.getString("root_path"));
					}
					if (metaDataJson.has("children_count")) {
						neData.setChildrenCount(metaDataJson.getString("children_count"));
					}
					if (metaDataJson.has("alarm_counts")) {
						neData.setAlarms(metaDataJson.getString("alarm_counts"));
					}
				}

				if (tempObject.has("theFacility")) {
					JSONObject facilityJson = tempObject.getJSONObject("theFacility");
					// Was there a location?
					if (facilityJson.has("theLocation")) {
						// Parse the location
						JSONObject locationJson = facilityJson.getJSONObject("theLocation");
						// Was there a latitude?
						if (locationJson.has("latitude")) {
							// Coordinates are set only when "theFacility", "theLocation" and the
							// coordinate key are all present. A broken chain leaves them at the
							// bean's default.
							neData.setLatitude(locationJson.getDouble("latitude"));
						}
						// Was there a longitude?
						if (locationJson.has("longitude")) {
							neData.setLongitude(locationJson.getDouble("longitude"));
						}

					}
				}

				// Parse nodes
				if (tempObject.has("neName")) {
					// Order matters here. This is read after "name", so when both keys are present
					// "neName" replaces the name set above.
					neData.setName(tempObject.getString("neName"));
				}

				if (tempObject.has("neCategory")) {
					// Read after metaDataHolder's "category", so "neCategory" wins when both are
					// present.
					neData.setCategory(tempObject.getString("neCategory"));
				}

				if (tempObject.has("status")) {
					neData.setStatusIcon(tempObject.getString("status"));
				}

				// add it to the list
				neDataList.add(neData);
			}
			// set the data object in the result to the list of NE data objects
			result.setData(neDataList);
		}

		return result;
	}

	/**
	 * "data" must be an object on success, but its "records" array is optional. Without it, the
	 * EventsList comes back with only its counters filled and no events. totalProperty and
	 * successProperty are kept as strings.
	 */
	public static Result parseEventsData(JSONObject jObject) throws JSONException {
		JSONObject dataJson;
		JSONArray recordsJsonArray;
		JSONObject recordJson;
		Event event;
		// parse the result from the server
		Result result = parseResult(jObject);
		// if it was a success, get the data object
		if (result.isSuccess()) {
			// get the array of Event data objects
			dataJson = jObject.getJSONObject("data");
			// create an object to hold all of the data
			EventsList eventsList = new EventsList();
			// parse out the list info
			if (dataJson.has("totalProperty")) {
				eventsList.setTotalProperty(dataJson.getString("totalProperty"));
			}
			if (dataJson.has("totalCount")) {
				eventsList.setTotalCount(dataJson.getInt("totalCount"));
			}
			if (dataJson.has("successProperty")) {
				eventsList.setSuccessProperty(dataJson.getString("successProperty"));
			}
			if (dataJson.has("records")) {
				// get the list of records from the json object
				recordsJsonArray = dataJson.getJSONArray("records");
				// loop through the array and build the Event objects
				for (int i = 0; i < recordsJsonArray.length(); i++) {
					// Each record must be a JSON object. Sharing parseEvent means list reads and
					// single-event reads fill an Event the same way.
					recordJson = recordsJsonArray.getJSONObject(i);
					// Parse the event
					event = parseEvent(recordJson);
					// add it to the list
					eventsList.add(event);
				}
			}
			// set the data object in the result to the list of events
			result.setData(eventsList);
		}

		return result;
	}

	/**
	 * Maps one event record. Several setters are called twice and the later call wins, so the
	 * order of these blocks is part of the behaviour. The nested lastDuplicate, clrBy, ackBy,
	 * currentStatus, sourceComponent and type values must be objects when present, or
	 * getJSONObject throws.
	 */
	public static Event parseEvent(JSONObject recordJson) throws JSONException {
		JSONObject eventJson;
		JSONObject temp;
		Event event = new Event();

		// parse the json to result and event object
		if (recordJson.has("lastDuplicate")) {
			eventJson = recordJson.getJSONObject("lastDuplicate");
			if (eventJson.has("date")) {
				// Date and time fields are read with getLong, so values beyond the int range are
				// not truncated.
				event.setDate(eventJson.getLong("date"));
			}
		}
		if (recordJson.has("eventClass")) {
			event.setEventClass(recordJson.getString("eventClass"));
		}
		if (recordJson.has("neName")) {
			event.setSourceComponent(recordJson.getString("neName"));
		}
		if (recordJson.has("userStatus")) {
			event.setUserStatus(recordJson.getString("userStatus"));
		}
		if (recordJson.has("repeatCount")) {
			event.setRepeatCount(recordJson.getInt("repeatCount"));
		}
		if (recordJson.has("pkID")) {
			event.setPkID(recordJson.getInt("pkID"));
		}
		if (recordJson.has("severity")) {
			event.setSeverity(recordJson.getString("severity"));
		}
		if (recordJson.has("shortDesc")) {
			event.setShortDesc(recordJson.getString("shortDesc"));
		}
		if (recordJson.has("clearTime")) {
			event.setClearTime(recordJson.getLong("clearTime"));
		}
		if (recordJson.has("clrBy")) {
			temp = recordJson.getJSONObject("clrBy");
			if (temp.has("modifierName")) {
				event.setClrBy(temp.getString("modifierName"));
			}
		}
		if (recordJson.has("ackTime")) {
			event.setAckTime(recordJson.getLong("ackTime"));
		}
		if (recordJson.has("ackBy")) {
			temp = recordJson.getJSONObject("ackBy");
			if (temp.has("modifierName")) {
				event.setAckBy(temp.getString("modifierName"));
			}
		}
		if (recordJson.has("correlationKey")) {
			event.setCorrelationKey(recordJson.getString("correlationKey"));
		}
		if (recordJson.has("hashCode")) {
			event.setHashCode(recordJson.getString("hashCode"));
		}
		if (recordJson.has("msg")) {
			event.setMsg(recordJson.getString("msg"));
		}
		if (recordJson.has("originalText")) {
			event.setOriginalText(recordJson.getString("originalText"));
		}
		if (recordJson.has("shortMsg")) {
			// Read after "shortDesc", so "shortMsg" replaces it when both keys are present.
			event.setShortDesc(recordJson.getString("shortMsg"));
		}
		if (recordJson.has("sourceSubComponentIDInfo")) {
			event.setSourceSubComponentIDInfo(recordJson.getString("sourceSubComponentIDInfo"));
		}
		if (recordJson.has("creationTime")) {
			event.setCreationTime(recordJson.getLong("creationTime"));
		}
		if (recordJson.has("firstReceivedTime")) {
			event.setFirstReceivedTime(recordJson.getLong("firstReceivedTime"));
		}
		if (recordJson.has("lastChangedTime")) {
			event.setLastChangedTime(recordJson.getLong("lastChangedTime"));
		}
		if (recordJson.has("lastReceivedTime")) {
			event.setLastReceivedTime(recordJson.getLong("lastReceivedTime"));
		}
		if (recordJson.has("priority")) {
			event.setPriority(recordJson.getInt("priority"));
		}
		if (recordJson.has("troubleTicketID")) {
			event.setTroubleTicketID(recordJson.getInt("troubleTicketID"));
		}
		if (recordJson.has("currentStatus")) {
			temp = recordJson.getJSONObject("currentStatus");
			if (temp.has("displayName")) {
				event.setCurrentStatus(temp.getString("displayName"));
			}
		}
		if (recordJson.has("sourceComponent")) {
			temp = recordJson.getJSONObject("sourceComponent");
			if (temp.has("neName")) {
				// Overrides the top-level "neName" read earlier when both are present.
				event.setSourceComponent(temp.getString("neName"));
			}
			if (temp.has("pkID")) {
				event.setSourceComponentId(temp.getInt("pkID"));
			}
		}
		if (recordJson.has("type")) {
			temp = recordJson.getJSONObject("type");
			if (temp.has("classDisplayName")) {
				// Overrides the top-level "eventClass" read earlier when both are present.
				event.setEventClass(temp.getString("classDisplayName"));
			}
			if (temp.has("displayName")) {
				event.setType(temp.getString("displayName"));
			}
		}
		return event;
	}

	/**
	 * action must not be null, since equals is called on it. Only "read", matched
	 * case-sensitively, fills the data with an Event. Any other action returns just the success
	 * flag and any error text.
	 */
	public static Result parseEventData(JSONObject jObject, String action) throws JSONException {
		JSONObject dataJson;
		Result result = parseResult(jObject);
		// if it was a success, get the data object
		if (result.isSuccess()) {
			// if the action was a read, then parse the event and set it as the
			// data object
			if (action.equals(Constants.EVENT.ACTION.READ)) {
				// get the object from the data json object
				dataJson = jObject.getJSONObject("data");
				// build the event from the object and set it as the data object
				// in the result
				result.setData(parseEvent(dataJson));
			}
		}

		return result;
	}

	/**
	 * Get the Live view categories so we can get the groups and then the items
	 * and populate the views
	 * 
	 * @param dataJson
	 * @return {@link ArrayList} of LiveViewCategory, empty if there was none.
	 * @throws JSONException
	 */
	private static ArrayList<LiveViewCategory> parseLiveViewCategories(JSONArray dataJson) throws JSONException {
		JSONObject liveViewCategoryJson;
		LiveViewCategory liveViewCategory;
		ArrayList<LiveViewCategory> liveViewCategories;
		// The response data is a JSONArray,
		liveViewCategories = new ArrayList<LiveViewCategory>();
		// Loop over the different categories returned.
		for (int i = 0; i < dataJson.length(); i++) {
			// Get the category
			liveViewCategoryJson = dataJson.getJSONObject(i);
			// create a category object
			liveViewCategory = new LiveViewCategory();

			// Extract the name and set it,
			if (liveViewCategoryJson.has("name")) {
				liveViewCategory.setName(liveViewCategoryJson.getString("name"));
			}
			// Extract the title and set it,
			if (liveViewCategoryJson.has("title")) {
				liveViewCategory.setTitle(liveViewCategoryJson.getString("title"));
			}
			// did we get any groups?
			if (liveViewCategoryJson.has("liveViewGroup")) {
				// try and parse the group JSON array
				liveViewCategory.setLiveViewGroupList(parseLiveViewGroups(liveViewCategoryJson.getJSONArray("liveViewGroup")));
			}
			// This category is parsed go ahead and add it to the returned list.
			liveViewCategories.add(liveViewCategory);
		}
		return liveViewCategories;
	}

	/**
	 * Parse the groups from the JSON array and then call the parse for the
	 * items in the groups.
	 * 
	 * @param jsonArray
	 * @throws JSONException
	 */
	private static ArrayList<LiveViewGroup> parseLiveViewGroups(JSONArray jsonArray) throws JSONException {
		JSONObject liveViewGroupJson;
		LiveViewGroup liveViewGroup;
		ArrayList<LiveViewGroup> liveViewGroups = new ArrayList<LiveViewGroup>();
		// Loop through the groups in the array
		for (int i = 0; i < jsonArray.length(); i++) {
			// Get the group at the index.
			liveViewGroupJson = jsonArray.getJSONObject(i);
			// Create the group object
			liveViewGroup = new LiveViewGroup();
			// get the groups width if its available
			if (liveViewGroupJson.has("groupWidth")) {
				liveViewGroup.setGroupWidth(liveViewGroupJson.getInt("groupWidth"));
			}
			// get the title if it is available
			if (liveViewGroupJson.has("title")) {
				liveViewGroup.setTitle(liveViewGroupJson.getString("title"));
			}
			// look for the live view items in the group and parse them
			if (liveViewGroupJson.has("liveViewItem")) {
				// parse the item we have
				liveViewGroup.setLiveViewItemList(parseLiveViewItems(liveViewGroupJson.getJSONArray("liveViewItem")));
			}
			// look for any sets in the group and parse their items
			if (liveViewGroupJson.has("liveViewSet")) {
				// parse the sets
				liveViewGroup.setLiveViewSetList(parseLiveViewSets(liveViewGroupJson.getJSONArray("liveViewSet")));
			}
			// add the group to the ones returned
			liveViewGroups.add(liveViewGroup);
		}
		return liveViewGroups;
	}

	/**
	 * Flattens every set into one list of items, keeping array order set by set. Fields on the set
	 * itself are not kept, and a set without "liveViewItem" adds nothing.
	 */
	private static ArrayList<LiveViewItem> parseLiveViewSets(JSONArray jsonArray) throws JSONException {
		JSONObject jsonObject;
		ArrayList<LiveViewItem> liveViewItems = new ArrayList<LiveViewItem>();
		// loop through the sets
		for (int i = 0; i < jsonArray.length(); i++) {
			// get the set at the index
			jsonObject = jsonArray.getJSONObject(i);
			// check if the set has items and parse them if it does
			if (jsonObject.has("liveViewItem")) {
				liveViewItems.addAll(parseLiveViewItems(jsonObject.getJSONArray("liveViewItem")));
			}
		}
		return liveViewItems;
	}

	/**
	 * parse the items for the current group
	 * 
	 * @param jsonArray
	 * @throws JSONException
	 */
	private static ArrayList<LiveViewItem> parseLiveViewItems(JSONArray jsonArray) throws JSONException {
		// All render fields and the rendered value are optional. An item with none of them is
		// still added, so the list length always matches the array length.
		JSONObject liveViewItemJson;
		JSONObject liveViewRenderJson;
		LiveViewItem liveViewItem;
		ArrayList<LiveViewItem> liveViewItems = new ArrayList<LiveViewItem>();
		// loop through the items that are in the group
		for (int i = 0; i < jsonArray.length(); i++) {
			// get the item json object
			liveViewItemJson = jsonArray.getJSONObject(i);
			// create a new live view item to represent the data
			liveViewItem = new LiveViewItem();
			// check if the json had the render object
			if (liveViewItemJson.has("liveViewRender")) {
				liveViewRenderJson = liveViewItemJson.getJSONObject("liveViewRender");
				// try and get the label and set it in the item if it was
				// present
				if (liveViewRenderJson.has("label")) {
					liveViewItem.setLabel(liveViewRenderJson.getString("label"));
				}
				// try and get the render option and set it in the item if it
				// was present
				if (liveViewRenderJson.has("renderOption")) {
					liveViewItem.setRenderOption(liveViewRenderJson.getString("renderOption"));
				}
				// try and get the render type and set it in the item if it
				// was present
				if (liveViewRenderJson.has("renderType")) {
					liveViewItem.setRenderType(liveViewRenderJson.getString("renderType"));
				}
			}
			// check if there was a value to add
			if (liveViewItemJson.has("renderedValue")) {
				// set the value on the item
				liveViewItem.setRenderedValue(liveViewItemJson.getString("renderedValue"));
			}
			// add the item to the items parsed.
			liveViewItems.add(liveViewItem);
		}

		return liveViewItems;
	}

	/**
	 * Here "data" must be an array of categories, not an object. An empty array gives an empty
	 * list.
	 */
	public static Result parseLiveData(JSONObject jObject) throws JSONException {
		JSONArray dataJson;

		Result result = parseResult(jObject);

		// if it was a success, get the rest of the data
		if (result.isSuccess()) {
			dataJson = jObject.getJSONArray("data");
			result.setData(parseLiveViewCategories(dataJson));
		}

		return result;
	}

	public static Result parseModulesData(JSONObject jObject) throws JSONException {
		JSONObject dataJson;

		Result result = parseResult(jObject);

		// if it was a success, get the rest of the data
		if (result.isSuccess()) {
			dataJson = jObject.getJSONObject("data");
			result.setData(parseModules(dataJson));
		}

		return result;
	}

	/**
	 * Each top-level key of "data" is taken as a module name, and its value must be an array of
	 * report objects. Any other value type throws JSONException, and an empty "data" object gives
	 * an empty list.
	 */
	private static ArrayList<com.valvito.optima.beans.Module> parseModules(JSONObject dataJson) throws JSONException {
		JSONArray reportsJson;
		com.valvito.optima.beans.Module module;
		ArrayList<com.valvito.optima.beans.Module> modules;
		Iterator<?> moduleNames;
		String moduleName;

		modules = new ArrayList<com.valvito.optima.beans.Module>();

		// get the names of all the modules that had reports
		moduleNames = dataJson.keys();
		// loop through each of the modules
		while (moduleNames.hasNext()) {
			// get the name of the current module
			moduleName = (String) moduleNames.next();
			// create a module object
			module = new com.valvito.optima.beans.Module();
			// set the module name which will be used as the key to
			// build reports
			module.setModuleName(moduleName);
			// get the array of reports json object for this module
			reportsJson = dataJson.getJSONArray(moduleName);
			// loops through the reports and add them to the module
			for (int i = 0; i < reportsJson.length(); i++) {
				// parse the report and add it to the module
				module.add(parseReport(reportsJson.getJSONObject(i)));
			}
			// This module is parsed go ahead and add it to the returned list.
			modules.add(module);
		}

		return modules;
	}

	private static Report parseReport(JSONObject jsonObject) throws JSONException {
		Report report = new Report();
		if (jsonObject.has("moduleName")) {
			report.setModuleName(jsonObject.getString("moduleName"));
		}
		if (jsonObject.has("multiSite")) {
			report.setMultiSite(jsonObject.getBoolean("multiSite"));
		}
		if (jsonObject.has("name")) {
			report.setName(jsonObject.getString("name"));
		}
		if (jsonObject.has("renderType")) {
			report.setRenderType(jsonObject.getString("renderType"));
		}
		if (jsonObject.has("title")) {
			report.setTitle(jsonObject.getString("title"));
		}
		return report;
	}

	/**
	 * Only the first element of "data" is used and further elements are ignored. An empty array
	 * makes getJSONObject(0) throw JSONException. All definition fields, and the render fields
	 * under "reportViewRender", are optional.
	 */
	public static Result parseReportDef(JSONObject jObject) throws JSONException {
		JSONArray dataJsonArray;
		JSONObject dataJson;
		JSONObject renderJsonObject;
		ReportDefinition reportDefinition;

		Result result = parseResult(jObject);

		// if it was a success, get the rest of the data
		if (result.isSuccess()) {
			dataJsonArray = jObject.getJSONArray("data");
			// the first object is the report def
			dataJson = dataJsonArray.getJSONObject(0);
			// create the report def object
			reportDefinition = new ReportDefinition();
			// fill it in
			if (dataJson.has("name")) {
				reportDefinition.setName(dataJson.getString("name"));
			}
			if (dataJson.has("maxSiteCount")) {
				reportDefinition.setMaxSiteCount(dataJson.getInt("maxSiteCount"));
			}
			if (dataJson.has("reportItem")) {
				// parse the report items
				reportDefinition.setReportItems(parseReportItems(dataJson.getJSONArray("reportItem")));
			}
			// set the render object
			if (dataJson.has("reportViewRender")) {
				renderJsonObject = dataJson.getJSONObject("reportViewRender");
				if (renderJsonObject.has("renderType")) {
					reportDefinition.setRenderType(renderJsonObject.getString("renderType"));
				}
				if (renderJsonObject.has("caption")) {
					reportDefinition.setCaption(renderJsonObject.getString("caption"));
				}
				if (renderJsonObject.has("XAxisLabel")) {
					reportDefinition.setxLabel(renderJsonObject.getString("XAxisLabel"));
				}
				if (renderJsonObject.has("YAxisLabel")) {
					reportDefinition.setyLabel(renderJsonObject.getString("YAxisLabel"));
				}
			}
			// set the title
			if (dataJson.has("title")) {
				reportDefinition.setTitle(dataJson.getString("title"));
			}
			// set the object as the result's data object
			result.setData(reportDefinition);
		}
		return result;
	}

	/**
	 * Label and presentationSourceDef are optional for each item. "networkElement" is stored as
	 * the item's source.
	 */
	private static ArrayList<ReportItem> parseReportItems(JSONArray jsonArray) throws JSONException {
		JSONObject reportItemJson;
		JSONObject presentationJson;
		ReportItem reportItem;
		ArrayList<ReportItem> reportItems = new ArrayList<ReportItem>();
		// loop through the report items
		for (int i = 0; i < jsonArray.length(); i++) {
			// get the item json object
			reportItemJson = jsonArray.getJSONObject(i);
			// create a new report item
			reportItem = new ReportItem();
			if (reportItemJson.has("label")) {
				reportItem.setLabel(reportItemJson.getString("label"));
			}
			// get the presentation object
			if (reportItemJson.has("presentationSourceDef")) {
				presentationJson = reportItemJson.getJSONObject("presentationSourceDef");
				if (presentationJson.has("neSet")) {
					reportItem.setNeSet(presentationJson.getString("neSet"));
				}
				if (presentationJson.has("networkElement")) {
					reportItem.setSource(presentationJson.getString("networkElement"));
				}

				// try and get the value type,
				String defNameExt = "";
				// The value type picks a suffix for defName. For example, defName "cpu" with
				// valueType "AVERAGE" gives the name "cpu_Average". Matching is case-sensitive,
				// and the three values are exclusive, so at most one suffix applies. Any other
				// value, or no valueType, leaves the name unsuffixed.
				if (presentationJson.has("valueType")) {
					String valueType = presentationJson.getString("valueType");
					// we have the value type, now set the def name that will
					// be used in other parsing operations
					if (valueType.equals("MAXIMUM")) {
						defNameExt = "_Maximum";
					}
					if (valueType.equals("MINIMUM")) {
						defNameExt = "_Minimum";
					}
					if (valueType.equals("AVERAGE")) {
						defNameExt = "_Average";
					}
				}

				// try and get the name here, we append the ext from above
				if (presentationJson.has("defName")) {
					// The name is set only when defName exists. Without it, the suffix chosen
					// above is dropped.
					reportItem.setName(presentationJson.getString("defName") + defNameExt);
				}
			}

			// add it to the items parsed.
			reportItems.add(reportItem);
		}

		return reportItems;
	}

	/**
	 * "data" must be an array of objects. Each becomes one AppCategory with an optional
	 * description, name and id, and an empty array gives an empty list.
	 */
	public static Result parseAppCategories(JSONObject jObject) throws JSONException {
		JSONArray dataJson;
		JSONObject appCategoryJson;
		AppCategory appCategory;
		ArrayList<AppCategory> appCategories;
		Result result = parseResult(jObject);

		// if it was a success, get the rest of the data
		if (result.isSuccess()) {
			dataJson = jObject.getJSONArray("data");
			appCategories = new ArrayList<AppCategory>();
			// Loop over the different categories returned.
			for (int i = 0; i < dataJson.length(); i++) {
				// Get the category
				appCategoryJson = dataJson.getJSONObject(i);
				// create a category object
				appCategory = new AppCategory();
				// set all the fields
				if (appCategoryJson.has("description")) {
					appCategory.setDescription(appCategoryJson.getString("description"));
				}
				if (appCategoryJson.has("name")) {
					appCategory.setName(appCategoryJson.getString("name"));
				}
				if (appCategoryJson.has("id")) {
					appCategory.setId(appCategoryJson.getInt("id"));
				}

				// This category is parsed go ahead and add it to the returned
				// list.
				appCategories.add(appCategory);
			}

			result.setData(appCategories);
		}
		return result;
	}

}
