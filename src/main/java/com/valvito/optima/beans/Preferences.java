/*
 * Keeps the user's settings in one process-wide instance, which getInstance creates with built-in
 * defaults on first use and setInstance can replace. It holds per-severity filter switches for the
 * event list and for ne_tree, map options, paging and result limits, refresh and timeout values,
 * the host name, the auth token and favorites lists. Callers read and write that shared object
 * through getters and setters, so a change made anywhere is seen by every later getInstance
 * caller. The class is Serializable, but the static instance reference is not serialized, so a
 * deserialized object takes effect only after it is passed to setInstance.
 */
package com.valvito.optima.beans;

import com.valvito.optima.util.Constants;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Preferences implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Shared instance returned by getInstance; it stays null until the first getInstance call or a
     * non-null setInstance call.
     */
    private static Preferences sPreferences;
    /**
     * Only the key true is ever written, so this map holds at most one entry: the checked sorting
     * item position for ne_tree.
     */
    private HashMap<Boolean, Integer> ne_tree_sorting = new HashMap<Boolean, Integer>(1);
    /**
     * Event severity filters all default to true except event_IsHarmlessEnabled and
     * event_IsClearEnabled, which start false. As Boolean objects they can be set to null, and a
     * null getter result throws NullPointerException if unboxed.
     */
    private Boolean event_IsCriticalEnabled = true;
    private Boolean event_IsMajorEnabled = true;
    private Boolean event_IsMinorEnabled = true;
    private Boolean event_IsWarningEnabled = true;
    private Boolean event_IsHarmlessEnabled = false;
    private Boolean event_IsInfoEnabled = true;
    private Boolean event_IsPendingEnabled = true;
    private Boolean event_IsAcknowledgedEnabled = true;
    private Boolean event_IsClearEnabled = false;
    /**
     * ne_tree severity and total-alarm switches, all on by default.
     */
    private Boolean ne_tree_IsCriticalEnabled = true;
    private Boolean ne_tree_IsMajorEnabled = true;
    private Boolean ne_tree_IsMinorEnabled = true;
    private Boolean ne_tree_IsWarningEnabled = true;
    private Boolean ne_tree_IsInfoEnabled = true;
    private Boolean ne_tree_IsTotalAlarmsEnabled = true;
    private Boolean google_IsTraffic = true;
    /**
     * These numeric defaults hold until a setter changes them or setInstance installs another
     * object.
     */
    private Integer eventsPerPage = 50;
    /**
     * Read and written through getRefreshTimeInterval and setRefreshTimeInterval despite the
     * field's spelling; its default comes from Constants.UPDATE_INTERVAL.
     */
    private Integer refreshTimeIntersval = Constants.UPDATE_INTERVAL.SECONDS_60;
    private Integer googleMapType = 1;
    private Integer maxResults = 100;
    /**
     * Both timeouts share the same default; setTimeout sets them together, and each also has its
     * own setter.
     */
    private Integer connectionTimeout = 300000;
    private Integer socketTimeout = 300000;
    /**
     * hostName and authToken start null and have no default.
     */
    private String hostName;
    private String authToken;
    /**
     * Both favorites lists start null, and the getters return the stored list itself, so callers
     * must check for null and any change they make to a returned list changes these preferences.
     */
    private ArrayList<NeData> favorites;
    private ArrayList<Integer> favoritesId;

    /**
     * Creates the default instance lazily on the first call and returns that same object
     * afterwards, until setInstance swaps it.
     */
    public static Preferences getInstance() {
        if (sPreferences == null) {
            sPreferences = new Preferences();
        }
        return sPreferences;
    }

    /**
     * A null argument is ignored, so the current instance, or the one getInstance will create,
     * stays in place.
     */
    public static void setInstance(Preferences preferences) {
        if (preferences != null) {
            sPreferences = preferences;
        }
    }

    /**
     * Returns the stored position, or 0 when setNeTreeSortingCheckedItem has never been called on
     * this instance; after setNeTreeSortingCheckedItem(2) it returns 2.
     */
    public int getNeTreeSortingCheckedItem() {
        if (ne_tree_sorting.size() > 0 && ne_tree_sorting.containsKey(true)) {
            return ne_tree_sorting.get(true);
        } else {
            return 0;
        }
    }

    /**
     * Overwrites the single true entry, so only the last position set is kept.
     */
    public void setNeTreeSortingCheckedItem(int itemPosition) {
        ne_tree_sorting.put(true, itemPosition);
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public Boolean getEvent_IsCriticalEnabled() {
        return event_IsCriticalEnabled;
    }

    public void setEvent_IsCriticalEnabled(Boolean event_IsCriticalEnabled) {
        this.event_IsCriticalEnabled = event_IsCriticalEnabled;
    }

    public Boolean getEvent_IsMajorEnabled() {
        return event_IsMajorEnabled;
    }

    public void setEvent_IsMajorEnabled(Boolean event_IsMajorEnabled) {
        this.event_IsMajorEnabled = event_IsMajorEnabled;
    }

    public Boolean getEvent_IsMinorEnabled() {
        return event_IsMinorEnabled;
    }

    public void setEvent_IsMinorEnabled(Boolean event_IsMinorEnabled) {
        this.event_IsMinorEnabled = event_IsMinorEnabled;
    }

    public Boolean getEvent_IsWarningEnabled() {
        return event_IsWarningEnabled;
    }

    public void setEvent_IsWarningEnabled(Boolean event_IsWarningEnabled) {
        this.event_IsWarningEnabled = event_IsWarningEnabled;
    }

    public Boolean getEvent_IsHarmlessEnabled() {
        return event_IsHarmlessEnabled;
    }

    public void setEvent_IsHarmlessEnabled(Boolean event_IsHarmlessEnabled) {
        this.event_IsHarmlessEnabled = event_IsHarmlessEnabled;
    }

    public Boolean getEvent_IsInfoEnabled() {
        return event_IsInfoEnabled;
    }

    public void setEvent_IsInfoEnabled(Boolean event_IsInfoEnabled) {
        this.event_IsInfoEnabled = event_IsInfoEnabled;
    }

    public Boolean getEvent_IsPendingEnabled() {
        return event_IsPendingEnabled;
    }

    public void setEvent_IsPendingEnabled(Boolean event_IsPendingEnabled) {
        this.event_IsPendingEnabled = event_IsPendingEnabled;
    }

    public Boolean getEvent_IsAcknowledgedEnabled() {
        return event_IsAcknowledgedEnabled;
    }

    public void setEvent_IsAcknowledgedEnabled(
            Boolean event_IsAcknowledgedEnabled) {
        this.event_IsAcknowledgedEnabled = event_IsAcknowledgedEnabled;
    }

    public Boolean getEvent_IsClearEnabled() {
        return event_IsClearEnabled;
    }

    public void setEvent_IsClearEnabled(Boolean event_IsClearEnabled) {
        this.event_IsClearEnabled = event_IsClearEnabled;
    }

    public Boolean getNe_tree_IsCriticalEnabled() {
        return ne_tree_IsCriticalEnabled;
    }

    public void setNe_tree_IsCriticalEnabled(Boolean ne_tree_IsCriticalEnabled) {
        this.ne_tree_IsCriticalEnabled = ne_tree_IsCriticalEnabled;
    }

    public Boolean getNe_tree_IsMajorEnabled() {
        return ne_tree_IsMajorEnabled;
    }

    public void setNe_tree_IsMajorEnabled(Boolean ne_tree_IsMajorEnabled) {
        this.ne_tree_IsMajorEnabled = ne_tree_IsMajorEnabled;
    }

    public Boolean getNe_tree_IsMinorEnabled() {
        return ne_tree_IsMinorEnabled;
    }

    public void setNe_tree_IsMinorEnabled(Boolean ne_tree_IsMinorEnabled) {
        this.ne_tree_IsMinorEnabled = ne_tree_IsMinorEnabled;
    }

    public Boolean getNe_tree_IsWarningEnabled() {
        return ne_tree_IsWarningEnabled;
    }

    public void setNe_tree_IsWarningEnabled(Boolean ne_tree_IsWarningEnabled) {
        this.ne_tree_IsWarningEnabled = ne_tree_IsWarningEnabled;
    }

    public Boolean getNe_tree_IsInfoEnabled() {
        return ne_tree_IsInfoEnabled;
    }

    public void setNe_tree_IsInfoEnabled(Boolean ne_tree_IsInfoEnabled) {
        this.ne_tree_IsInfoEnabled = ne_tree_IsInfoEnabled;
    }

    public Boolean getGoogle_IsTraffic() {
        return google_IsTraffic;
    }

    public void setGoogle_IsTraffic(Boolean google_IsTraffic) {
        this.google_IsTraffic = google_IsTraffic;
    }

    public Integer getEventsPerPage() {
        return eventsPerPage;
    }

    public void setEventsPerPage(Integer eventsPerPage) {
        this.eventsPerPage = eventsPerPage;
    }

    public Integer getRefreshTimeInterval() {
        return refreshTimeIntersval;
    }

    public void setRefreshTimeInterval(Integer refreshTimeIntersval) {
        this.refreshTimeIntersval = refreshTimeIntersval;
    }

    public Integer getGoogleMapType() {
        return googleMapType;
    }

    public void setGoogleMapType(Integer googleMapType) {
        this.googleMapType = googleMapType;
    }

    public Integer getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(Integer maxResults) {
        this.maxResults = maxResults;
    }

    public ArrayList<NeData> getFavorites() {
        return favorites;
    }

    public void setFavorites(ArrayList<NeData> favorites) {
        this.favorites = favorites;
    }

    public ArrayList<Integer> getFavoritesId() {
        return favoritesId;
    }

    public void setFavoritesId(ArrayList<Integer> favoritesId) {
        this.favoritesId = favoritesId;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public Boolean getNe_tree_IsTotalAlarmsEnabled() {
        return ne_tree_IsTotalAlarmsEnabled;
    }

    public void setNe_tree_IsTotalAlarmsEnabled(
            Boolean ne_tree_IsTotalAlarmsEnabled) {
        this.ne_tree_IsTotalAlarmsEnabled = ne_tree_IsTotalAlarmsEnabled;
    }

    public Integer getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(Integer connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public Integer getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(Integer socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    /**
     * Sets connectionTimeout and socketTimeout to the same value in one call; after
     * setTimeout(60000) both getters return 60000.
     */
    public void setTimeout(int timeout) {
        connectionTimeout = timeout;
        socketTimeout = timeout;
    }
}
