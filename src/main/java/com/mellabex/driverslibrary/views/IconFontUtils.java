/*
 * Supplies the text glyphs for an icon font: every getter reads one string resource through the
 * static MyApp.app and returns it, so a view drawn in the icon typeface shows that string as a
 * symbol. The getters hold no state and can be called in any order. MyApp.app must already be
 * non-null, because each call dereferences it. FONT is a public shared slot for a typeface; no
 * shown code reads or assigns it.
 */
package com.mellabex.driverslibrary.views;

import android.graphics.Typeface;

import com.mellabex.driverslibrary.MyApp;
import com.mellabex.driverslibrary.R;

public class IconFontUtils {
    /**
     * Starts as null; nothing in this class loads it, so code that needs the icon typeface from
     * here must assign it first.
     */
    public static Typeface FONT;

    public static String getUserProfileIcon() {
        return MyApp.app.getString(R.string.icon_font_user_profile);
    }

    public static String getRefreshIcon() {
        return MyApp.app.getString(R.string.icon_font_refresh);
    }

    /**
     * Reads icon_font_my_location, a different resource from the one getMyLocation further down
     * reads, so the two getters are not interchangeable.
     */
    public static String getMyLocationIcon() {
        return MyApp.app.getString(R.string.icon_font_my_location);
    }
    public static String getPassLuggIcon() {
        return MyApp.app.getString(R.string.icon_font_pass_lugg);
    }
    public static String getLuggageIcon() {
        return MyApp.app.getString(R.string.icon_font_luggage);
    }

    public static String getZoomInIcon() {
        return MyApp.app.getString(R.string.icon_font_zoomin);
    }

    public static String getZoomOutIcon() {
        return MyApp.app.getString(R.string.icon_font_zoomout);
    }

    public static String getCancelIcon() {
        return MyApp.app.getString(R.string.icon_font_cancel);
    }

    public static String getTickIcon() {
        return MyApp.app.getString(R.string.icon_font_tick);
    }

    public static String getRightArrowIcon() {
        return MyApp.app.getString(R.string.icon_font_right_arrow);
    }

    public static String getPhoneIcon() {
        return MyApp.app.getString(R.string.icon_font_phone);
    }

    public static String getEmailIcon() {
        return MyApp.app.getString(R.string.icon_font_email);
    }

    public static String getPasswordIcon() {
        return MyApp.app.getString(R.string.icon_font_password);
    }

    /**
     * From here most getters read resources prefixed icon_font_search_. The lookup is the same for
     * every getter, so changing an icon only means changing the resource id passed.
     */
    public static String getSearchAirport(){
        return MyApp.app.getString(R.string.icon_font_search_airport);
    }

    public static String getSearchBusStation(){
        return MyApp.app.getString(R.string.icon_font_search_bus_station);
    }

    public static String getSearchBusinessPark(){
        return MyApp.app.getString(R.string.icon_font_search_business_park);
    }

    public static String getSearchHospital(){
        return MyApp.app.getString(R.string.icon_font_search_hospital);
    }

    public static String getSearchShoppingCenter(){
        return MyApp.app.getString(R.string.icon_font_search_shopping_center);
    }

    public static String getSearchStadium(){
        return MyApp.app.getString(R.string.icon_font_search_stadium);
    }

    public static String getSearchTrainStation(){
        return MyApp.app.getString(R.string.icon_font_search_train_station);
    }

    public  static String getSearchDefaultIcon(){ return MyApp.app.getString(R.string.icon_font_search_default_icon);}

    public static String getSearchMuseum() {
        return MyApp.app.getString(R.string.icon_font_search_museum);
    }

    public static String getSearchUniversity() {
        return MyApp.app.getString(R.string.icon_font_search_university);
    }

    public static String getSearchRecents()
    {
        return MyApp.app.getString(R.string.icon_font_search_recents);
    }

    public static String getSearchHomeAddress()
    {
        return MyApp.app.getString(R.string.icon_font_search_home_address);
    }

    /**
     * Reads the icon_font_search_favourites_red resource, so the glyph returned is the one stored
     * under that key and not under a plain favourites name.
     */
    public static String getSearchFavorites()
    {
        return MyApp.app.getString(R.string.icon_font_search_favourites_red);
    }

    /**
     * Reads icon_font_search_my_location, unlike getMyLocationIcon, which reads
     * icon_font_my_location.
     */
    public static String getMyLocation()
    {
        return MyApp.app.getString(R.string.icon_font_search_my_location);
    }

    public static String getMyPlaces()
    {
        return MyApp.app.getString(R.string.icon_font_search_my_places);
    }

    public static String getPlaces()
    {
        return MyApp.app.getString(R.string.icon_font_search_places);
    }

    public static String getPlane()
    {
        return MyApp.app.getString(R.string.icon_font_search_plane);
    }

    public static String getMagnifierGlass()
    {
        return MyApp.app.getString(R.string.icon_font_magnifier_glass);
    }

    public static String getOffice()
    {
        return MyApp.app.getString(R.string.icon_font_office);
    }

    public static String getClock()
    {
        return MyApp.app.getString(R.string.icon_font_clock);
    }


}
