package com.zenlavik.tedxand;

import android.app.TabActivity;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The host's tab shadows (robolectric.properties). Robolectric's own TabActivity shadow hands out a new,
 * never set-up TabHost and its TabHost shadow puts the tab indicators outside the TabWidget and has no
 * clearAllTabs, so a TabActivity that rebuilds its tabs (MainMenuTab) fails. These keep Robolectric's
 * recording of tab specs (no tab content is started: AppHost does that) and add what Android does:
 * getTabHost is the layout's TabHost, indicators sit in the TabWidget (a tap on one selects its tab),
 * clearAllTabs empties both, setCurrentTab(ByTag) ignores an index out of range or unchanged and has
 * AppHost start the chosen tab's content.
 */
public final class HostTabShadows {

    private HostTabShadows() {
    }

    @Implements(TabActivity.class)
    public static class TabActivityShadow extends ShadowTabActivity {
        @RealObject
        private TabActivity tabActivity;

        @Implementation
        @Override
        protected TabHost getTabHost() {
            TabHost tabHost = (TabHost) tabActivity.findViewById(android.R.id.tabhost);
            return tabHost != null ? tabHost : super.getTabHost();
        }
    }

    @Implements(TabHost.class)
    public static class TabHostShadow extends ShadowTabHost {
        private List<TabHost.TabSpec> specs() {
            return ReflectionHelpers.getField(this, "tabSpecs");
        }

        private int current() {
            return ReflectionHelpers.<Integer>getField(this, "currentTab");
        }

        @Implementation
        @Override
        protected void addTab(TabHost.TabSpec spec) {
            specs().add(spec);
            View indicator = ((ShadowTabSpec) Shadow.extract(spec)).getIndicatorAsView();
            TabWidget tabWidget = getTabWidget();
            if (indicator != null && tabWidget != null) {
                tabWidget.addView(indicator);
            }
            if (current() == -1) {
                setCurrentTab(0);
            }
        }

        @Implementation
        protected void clearAllTabs() {
            specs().clear();
            ReflectionHelpers.setField(this, "currentTab", -1);
            if (getTabWidget() != null) {
                getTabWidget().removeAllViews();
            }
        }

        @Implementation
        @Override
        protected void setCurrentTabByTag(String tag) {
            for (int i = 0; i < specs().size(); i++) {
                if (specs().get(i).getTag().equals(tag)) {
                    setCurrentTab(i);
                }
            }
        }

        @Implementation
        @Override
        protected void setCurrentTab(int index) {
            if (index < 0 || index >= specs().size() || index == current()) {
                return;
            }
            super.setCurrentTab(index);
            if (getTabWidget() != null) {
                getTabWidget().setCurrentTab(index);
            }
            AppHost.checkTabs();
        }

        @Override
        public TabHost.TabSpec getCurrentTabSpec() {
            return current() < 0 || current() >= specs().size() ? null : super.getCurrentTabSpec();
        }
    }
}
