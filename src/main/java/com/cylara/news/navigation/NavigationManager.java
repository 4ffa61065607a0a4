package com.cylara.news.navigation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.cylara.news.R;
import com.cylara.news.model.NavigationMenu;
import com.cylara.news.model.NavigationResponse;
import com.cylara.news.model.TabBarItem;
import com.cylara.news.model.manifest.Manifest;
import com.cylara.news.utils.ArticleUtils;
import com.cylara.news.utils.ManifestUtils;
import com.cylara.news.utils.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the navigation menu (drawer sections and bottom tabs) loaded from the server, and the
 * section the user is in.
 */
public class NavigationManager {

    private static final String NAVIGATION_RESPONSE_KEY = "navigation_response";

    private static NavigationManager instance;

    private NavigationResponse navigationResponse;
    private NavigationMenu selectedSection;
    private NavigationMenu selectedSubSection;

    private NavigationManager() {
    }

    /**
     * Created on first use; the one instance holds the menu and the selection for the whole
     * process.
     */
    public static NavigationManager getInstance() {
        if (instance == null) {
            instance = new NavigationManager();
        }
        return instance;
    }

    /**
     * Sections of an earlier menu are dropped; the caller picks one of the new menu with
     * findHomeSection.
     */
    public void setNavigationMenus(@NonNull NavigationResponse navigationResponse) {
        this.navigationResponse = navigationResponse;
        // The old selections point into the previous menu, so they are cleared rather than kept.
        selectedSection = null;
        selectedSubSection = null;
    }

    /**
     * The drawer sections; after a process restart they are read back from the copy the splash
     * and onboarding screens keep in preferences. Null before any menu has loaded.
     */
    @Nullable
    public ArrayList<NavigationMenu> getNavigationMenus() {
        NavigationResponse response = getResponse();
        return response == null ? null : response.getNavigationMenu();
    }

    /**
     * The bottom tabs in the slots the home screen expects: news, weather, live TV (only when it
     * is enabled), then the alerts inbox, or settings when the inbox is disabled. Each tab's id is
     * the bottom menu item id of its slot.
     */
    @NonNull
    public List<TabBarItem> getAlignedTabs() {
        List<TabBarItem> aligned = new ArrayList<>();
        NavigationResponse response = getResponse();
        if (response == null) {
            return aligned;
        }
        ManifestUtils manifestUtils = ManifestUtils.getInstance();
        Manifest manifest = manifestUtils.getManifest();
        // A missing manifest or inbox setting counts as disabled, so settings takes the last slot.
        boolean isInboxEnabled = manifest != null && manifest.getAlertsInbox() != null
                && manifest.getAlertsInbox().isEnabled();
        // Each slot pairs a tab type with the menu item id it is given, in display order.
        List<int[]> slots = new ArrayList<>();
        slots.add(new int[]{ArticleUtils.TYPE_HOME, R.id.home_type_news});
        slots.add(new int[]{ArticleUtils.TYPE_WEATHER_FORECAST, R.id.home_type_weather});
        if (manifestUtils.isWatchLiveTvEnabled()) {
            slots.add(new int[]{ArticleUtils.TYPE_LIVE_TV, R.id.home_type_tve});
        }
        if (isInboxEnabled) {
            slots.add(new int[]{ArticleUtils.TYPE_ALERT_INBOX, R.id.home_type_alert_inbox});
        } else {
            slots.add(new int[]{ArticleUtils.TYPE_SETTINGS, R.id.home_type_settings});
        }
        // The slots set the order, not the server's tab order. A slot with no tab of its type is
        // skipped, and only the first tab of a type is used. setId changes the tab objects held in
        // the response itself.
        for (int[] slot : slots) {
            for (TabBarItem tab : response.getTabBarItem()) {
                if (tab.getType() == slot[0]) {
                    tab.setId(slot[1]);
                    aligned.add(tab);
                    break;
                }
            }
        }
        return aligned;
    }

    /**
     * The section the user is in: the selected sub-section, else the selected section, else the
     * home section. Empty before any menu has loaded.
     */
    @NonNull
    public NavigationMenu getSection() {
        if (selectedSubSection != null) {
            return selectedSubSection;
        }
        if (selectedSection != null) {
            return selectedSection;
        }
        // With nothing selected, the home section is looked up again on each call.
        NavigationMenu home = findType(ArticleUtils.TYPE_HOME);
        // An empty menu rather than null keeps the NonNull contract before any menu has loaded.
        return home != null ? home : new NavigationMenu();
    }

    @Nullable
    public NavigationMenu getSelectedSection() {
        return selectedSection;
    }

    public void setSelectedSection(@Nullable NavigationMenu section, @Nullable NavigationMenu subSection) {
        selectedSection = section;
        selectedSubSection = subSection;
    }

    /**
     * Unlike getSection, this falls back to the home type even when the menu has no home section.
     */
    public int getSelectedSectionType() {
        if (selectedSubSection != null) {
            return selectedSubSection.getType();
        }
        if (selectedSection != null) {
            return selectedSection.getType();
        }
        return ArticleUtils.TYPE_HOME;
    }

    public boolean isInvestigationSection() {
        int type = getSection().getType();
        return type == ArticleUtils.TYPE_INVESTIGATION_HOME || type == ArticleUtils.TYPE_INVESTIGATION_SERIES;
    }

    /**
     * Selects the home section (type 1).
     *
     * @throws IllegalStateException when the menu has no home section
     */
    public void findHomeSection() {
        NavigationMenu home = findType(ArticleUtils.TYPE_HOME);
        if (home == null) {
            throw new IllegalStateException("Navigation menu has no home section");
        }
        setSelectedSection(home, null);
    }

    /**
     * Selects the weather forecast section (type 24), which may be a sub-section.
     *
     * @throws IllegalStateException when the menu has no weather forecast section
     */
    public void findWeatherForecastModule() {
        List<NavigationMenu> menus = getNavigationMenus();
        if (menus == null) {
            throw new IllegalStateException("Navigation menu not loaded");
        }
        // Searched in list order, a menu's sub-sections before the next top-level menu. findType
        // differs: it checks every top-level menu first.
        for (NavigationMenu menu : menus) {
            if (menu.getType() == ArticleUtils.TYPE_WEATHER_FORECAST) {
                setSelectedSection(menu, null);
                return;
            }
            if (menu.hasSubNavigationMenus()) {
                for (NavigationMenu subMenu : menu.getItems()) {
                    if (subMenu.getType() == ArticleUtils.TYPE_WEATHER_FORECAST) {
                        // The parent stays selected with its sub-section, so getSection returns
                        // the sub-section.
                        setSelectedSection(menu, subMenu);
                        return;
                    }
                }
            }
        }
        throw new IllegalStateException("Navigation menu has no weather forecast section");
    }

    /**
     * The section of the given type to open home on, falling back to the home section.
     */
    @Nullable
    public NavigationMenu getHomeSection(int type) {
        NavigationMenu section = findType(type);
        return section != null ? section : findType(ArticleUtils.TYPE_HOME);
    }

    /**
     * Every top-level section is checked before any sub-section, so a top-level match wins. Only
     * one level of sub-sections is searched.
     */
    @Nullable
    private NavigationMenu findType(int type) {
        List<NavigationMenu> menus = getNavigationMenus();
        if (menus == null) {
            return null;
        }
        for (NavigationMenu menu : menus) {
            if (menu.getType() == type) {
                return menu;
            }
        }
        for (NavigationMenu menu : menus) {
            if (menu.hasSubNavigationMenus()) {
                for (NavigationMenu subMenu : menu.getItems()) {
                    if (subMenu.getType() == type) {
                        return subMenu;
                    }
                }
            }
        }
        return null;
    }

    @Nullable
    private NavigationResponse getResponse() {
        // Preferences are read only while nothing is held, so a menu passed to setNavigationMenus
        // is not replaced here.
        if (navigationResponse == null) {
            String json = SharedPreferences.getInstance().getString(NAVIGATION_RESPONSE_KEY);
            if (json != null && !json.isEmpty()) {
                try {
                    navigationResponse = new Gson().fromJson(json, NavigationResponse.class);
                } catch (RuntimeException e) {
                    navigationResponse = null;
                }
            }
        }
        return navigationResponse;
    }
}
