/*
 * Adapts the platform android.app.ActionBar to the com.actionbarsherlock.a.a_2 API by forwarding
 * each call to the action bar j, which is taken from the activity i. Tabs are wrapped in the inner
 * a_2, which stores itself as the platform tab's tag so that tab lookups can map back to the
 * wrapper. Platform callbacks flow outward: a navigation item selection goes to callback k, and a
 * menu visibility change goes to every listener in l. For tab callbacks, a y object built from the
 * activity can be handed over. One built in onTabUnselected is kept in m and reused by the next
 * onTabSelected, which then clears it.
 */
package com.actionbarsherlock.internal.a;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.y;
import android.view.View;
import android.widget.SpinnerAdapter;

import com.actionbarsherlock.a.f;

import java.util.HashSet;
import java.util.Set;

public class b_2 extends com.actionbarsherlock.a.a_2
        implements ActionBar.OnNavigationListener, ActionBar.OnMenuVisibilityListener
{
    /**
     * Activity passed to the constructor; the tab callbacks use it to build a y object only when
     * it also implements f.
     */
    private final Activity         i;
    /**
     * Taken from the activity in the constructor and may be null; every method except the
     * constructor calls it directly, so they need an activity that has an action bar.
     */
    private final ActionBar        j;

    /**
     * Holds the y object built by onTabUnselected until the next onTabSelected uses it and resets
     * it to null.
     */
    private y m;
    /**
     * A set, so adding the same listener twice keeps one entry, and each listener is told once per
     * change.
     */
    private Set<com.actionbarsherlock.a.a_2.b_2> l = new HashSet<com.actionbarsherlock.a.a_2.b_2>(1);
    /**
     * Set by the list navigation setter; onNavigationItemSelected forwards every selection to it.
     */
    private com.actionbarsherlock.a.a_2.c k;
    /**
     * Wraps one platform ActionBar.Tab and receives its tab events, passing them to listener e
     * when e is set.
     */
    public class a_2 extends com.actionbarsherlock.a.a_2.d implements ActionBar.TabListener {
        /**
         * The platform tab; the outer add, remove and select methods cast a tab back to this class
         * to reach this field.
         */
        final ActionBar.Tab b;
        private com.actionbarsherlock.a.a_2.e e;
        /**
         * User tag, kept here because the platform tab's own tag holds the wrapper.
         */
        private Object d;

        public a_2(ActionBar.Tab tab) {
            this.b = tab;
            // The tag lets the outer j() and j(int) turn a platform tab back into this wrapper
            // with a cast.
            this.b.setTag(this);
        }

        @Override
        public int a() {
            return this.b.getPosition();
        }

        @Override
        public Drawable b() {
            return this.b.getIcon();
        }

        @Override
        public CharSequence c() {
            return this.b.getText();
        }

        @Override
        public com.actionbarsherlock.a.a_2.d a(Drawable icon) {
            this.b.setIcon(icon);
            return this;
        }

        @Override
        public com.actionbarsherlock.a.a_2.d a(int resId) {
            this.b.setIcon(resId);
            return this;
        }

        @Override
        public com.actionbarsherlock.a.a_2.d a(CharSequence text) {
            this.b.setText(text);
            return this;
        }

        @Override
        public com.actionbarsherlock.a.a_2.d b(int resId) {
            this.b.setText(resId);
            return this;
        }

        @Override
        public com.actionbarsherlock.a.a_2.d a(View view) {
            this.b.setCustomView(view);
            return this;
        }

        @Override
        public com.actionbarsherlock.a.a_2.d c(int layoutResId) {
            this.b.setCustomView(layoutResId);
            return this;
        }

        @Override
        public View d() {
            return this.b.getCustomView();
        }

        @Override
        public com.actionbarsherlock.a.a_2.d a(Object tag) {
            this.d = tag;
            return this;
        }

        @Override
        public Object e() {
            return this.d;
        }

        @Override
        public com.actionbarsherlock.a.a_2.d a(com.actionbarsherlock.a.a_2.e listener) {
            // With a null listener the platform tab gets no listener, so none of the three
            // callbacks below run.
            this.b.setTabListener(listener != null ? this : null);
            this.e = listener;
            return this;
        }

        @Override
        public void f() {
            this.b.select();
        }

        @Override
        public com.actionbarsherlock.a.a_2.d d(int resId) {
            this.b.setContentDescription(resId);
            return this;
        }

        @Override
        public com.actionbarsherlock.a.a_2.d b(CharSequence contentDesc) {
            this.b.setContentDescription(contentDesc);
            return this;
        }

        @Override
        public CharSequence g() {
            return this.b.getContentDescription();
        }

        /**
         * The platform's FragmentTransaction ft is ignored here and in the two callbacks below; a
         * y object from the activity is used instead.
         */
        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            if(e!=null) {
            	// A new y object is built for each reselect and is never kept in m; it stays null
            	// when the activity is not an f.
            	y tempFragmentTransaction = null;
            	if(com.actionbarsherlock.internal.a.b_2.this.i instanceof f)
            		tempFragmentTransaction = ((f)com.actionbarsherlock.internal.a.b_2.this.i).i().a().g();
            	e.c(this, tempFragmentTransaction);
            	// h() is called on the object after the listener returns, unless its m() returns
            	// true.
            	if(tempFragmentTransaction!=null && !tempFragmentTransaction.m()) 
            		 tempFragmentTransaction.h();
            }
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        	if(e!=null) {
        		// A y object left in m by onTabUnselected is reused, so the unselect and select
        		// listeners get the same object; a new one is built only when m is empty.
        		if(com.actionbarsherlock.internal.a.b_2.this.m==null && com.actionbarsherlock.internal.a.b_2.this.i instanceof f)
        			com.actionbarsherlock.internal.a.b_2.this.m = ((f)com.actionbarsherlock.internal.a.b_2.this.i).i().a().g();
            	e.a(this, com.actionbarsherlock.internal.a.b_2.this.m);
            	if(com.actionbarsherlock.internal.a.b_2.this.m!=null){
	           		 if(!com.actionbarsherlock.internal.a.b_2.this.m.m()) 
	        			 com.actionbarsherlock.internal.a.b_2.this.m.h();
	           		 // Clearing m stops a later selection from reusing an object that has already
	           		 // been handled.
	           		 com.actionbarsherlock.internal.a.b_2.this.m = null;
        		}
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        	if(e!=null) {
        		// h() is not called here; the object stays in m for the onTabSelected that follows
        		// to finish.
        		y tempFragmentTransaction = null;
            	if(com.actionbarsherlock.internal.a.b_2.this.i instanceof f) {
            		tempFragmentTransaction = ((f)com.actionbarsherlock.internal.a.b_2.this.i).i().a().g();
            		com.actionbarsherlock.internal.a.b_2.this.m = tempFragmentTransaction;
            	}
            	e.b(this, tempFragmentTransaction);
            }
        }
    }

    public b_2(Activity activity) {
    	this.i = activity;
        j = activity.getActionBar();
        if(j != null) {
            // Registered only when the activity has an action bar, so onMenuVisibilityChanged runs
            // only then.
            j.addOnMenuVisibilityListener(this);
        }
    }

    @Override
    public void f(boolean enable) {
        j.setHomeButtonEnabled(enable);
    }

    @Override
    public Context p() {
        return j.getThemedContext();
    }

    @Override
    public void a(View view) {
        j.setCustomView(view);
    }

    @Override
	public void a(View view, com.actionbarsherlock.a.a_2.a_3 layoutParams) {
        // After construction, gravity is copied from field a and the four margins are copied one
        // by one onto the platform parameters.
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(layoutParams);
        lp.gravity = layoutParams.a;
        lp.bottomMargin = layoutParams.bottomMargin;
        lp.topMargin = layoutParams.topMargin;
        lp.leftMargin = layoutParams.leftMargin;
        lp.rightMargin = layoutParams.rightMargin;
        j.setCustomView(view, lp);
    }

    @Override
    public void a(int resId) {
        j.setCustomView(resId);
    }

    @Override
    public void b(int resId) {
        j.setIcon(resId);
    }

    @Override
    public void a(Drawable icon) {
        j.setIcon(icon);
    }

    @Override
    public void c(int resId) {
        j.setLogo(resId);
    }

    @Override
    public void b(Drawable logo) {
        j.setLogo(logo);
    }

    @Override
    public void a(SpinnerAdapter adapter, com.actionbarsherlock.a.a_2.c callback) {
        this.k = callback;
        // A null callback clears the platform listener, so onNavigationItemSelected is not called
        // while k is null.
        j.setListNavigationCallbacks(adapter, (callback == null ? null : this));
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        return k.a(itemPosition, itemId);
    }

    @Override
    public void d(int position) {
        j.setSelectedNavigationItem(position);
    }

    @Override
    public int a() {
        return j.getSelectedNavigationIndex();
    }

    @Override
    public int b() {
        return j.getNavigationItemCount();
    }

    @Override
    public void a(CharSequence title) {
        j.setTitle(title);
    }

    @Override
    public void e(int resId) {
        j.setTitle(resId);
    }

    @Override
    public void b(CharSequence subtitle) {
        j.setSubtitle(subtitle);
    }

    @Override
    public void f(int resId) {
        j.setSubtitle(resId);
    }

    @Override
    public void g(int options) {
        j.setDisplayOptions(options);
    }

    @Override
    public void a(int options, int mask) {
        j.setDisplayOptions(options, mask);
    }

    @Override
    public void a(boolean useLogo) {
        j.setDisplayUseLogoEnabled(useLogo);
    }

    @Override
    public void b(boolean showHome) {
        j.setDisplayShowHomeEnabled(showHome);
    }
    @Override
    public void c(boolean showHomeAsUp) {
        j.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }
    @Override
    public void d(boolean showTitle) {
        j.setDisplayShowTitleEnabled(showTitle);
    }
    @Override
    public void e(boolean showCustom) {
        j.setDisplayShowCustomEnabled(showCustom);
    }

    @Override
    public void c(Drawable background) {
        j.setBackgroundDrawable(background);
    }
    
    @Override
    public void d(Drawable background) {
        j.setStackedBackgroundDrawable(background);
    }
    
    @Override
    public void e(Drawable background) {
        j.setSplitBackgroundDrawable(background);
    }

    @Override
    public View c() {
        return j.getCustomView();
    }

    @Override
    public CharSequence d() {
        return j.getTitle();
    }

    @Override
    public CharSequence e() {
        return j.getSubtitle();
    }

    @Override
    public int f() {
        return j.getNavigationMode();
    }

    @Override
    public void h(int mode) {
        j.setNavigationMode(mode);
    }

    @Override
    public int g() {
        return j.getDisplayOptions();
    }

    @Override
    public com.actionbarsherlock.a.a_2.d h() {
        return new a_2(j.newTab());
    }

    @Override
    public void a(com.actionbarsherlock.a.a_2.d tab) {
        // The tab must be an inner a_2 made by h(); any other implementation of the tab type
        // causes a ClassCastException here and in the other tab methods.
        j.addTab(((a_2)tab).b);
    }

    @Override
    public void a(com.actionbarsherlock.a.a_2.d tab, boolean setSelected) {
        j.addTab(((a_2)tab).b, setSelected);
    }

    @Override
    public void a(com.actionbarsherlock.a.a_2.d tab, int position) {
        j.addTab(((a_2)tab).b, position);
    }

    @Override
    public void a(com.actionbarsherlock.a.a_2.d tab, int position, boolean setSelected) {
        j.addTab(((a_2)tab).b, position, setSelected);
    }

    @Override
    public void b(com.actionbarsherlock.a.a_2.d tab) {
        j.removeTab(((a_2)tab).b);
    }

    @Override
    public void i(int position) {
        j.removeTabAt(position);
    }
    @Override
    public void i() {
        j.removeAllTabs();
    }
    @Override
    public void c(com.actionbarsherlock.a.a_2.d tab) {
        j.selectTab(((a_2)tab).b);
    }

    @Override
    public com.actionbarsherlock.a.a_2.d j() {
        ActionBar.Tab selectedTab = j.getSelectedTab();
        // A platform tab added without going through h() has no wrapper tag, so the cast yields
        // null for it.
        return (selectedTab != null ? (com.actionbarsherlock.a.a_2.d) selectedTab.getTag() : null);
    }

    @Override
    public com.actionbarsherlock.a.a_2.d j(int index) {
        ActionBar.Tab selectedTab = j.getTabAt(index);
        return (selectedTab != null ? (com.actionbarsherlock.a.a_2.d) selectedTab.getTag() : null);
    }

    @Override
    public int k() {
        return j.getTabCount();
    }

    @Override
    public int l() {
        return j.getHeight();
    }

    @Override
    public void m() {
        j.show();
    }

    @Override
    public void n() {
        j.hide();
    }

    @Override
    public boolean o() {
        return j.isShowing();
    }

    @Override
    public void a(com.actionbarsherlock.a.a_2.b_2 listener) {
        l.add(listener);
    }

    @Override
    public void b(com.actionbarsherlock.a.a_2.b_2 listener) {
        l.remove(listener);
    }

    /**
     * Iterates l directly, so a listener must not add or remove listeners while it is being
     * notified, or the HashSet iterator throws.
     */
    @Override
    public void onMenuVisibilityChanged(boolean isVisible) {
        for (com.actionbarsherlock.a.a_2.b_2 listener : l) {
            listener.a(isVisible);
        }
    }

}
