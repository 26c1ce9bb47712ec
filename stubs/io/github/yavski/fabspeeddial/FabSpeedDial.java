// Stand-in for fab-speed-dial io.github.yavski.fabspeeddial.FabSpeedDial (not served by any registry
// here): a FloatingActionButton that opens its menu (layout attribute app:fabMenu) as a popup; the
// listener may change the menu before it shows and gets the chosen item.
package io.github.yavski.fabspeeddial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.internal.NavigationMenu;

public class FabSpeedDial extends FrameLayout {
	public interface MenuListener {
		boolean onPrepareMenu(NavigationMenu navigationMenu);

		boolean onMenuItemSelected(MenuItem menuItem);
	}

	private final FloatingActionButton fab;
	private int menuId;
	private MenuListener menuListener;

	public FabSpeedDial(Context context) {
		this(context, null);
	}

	public FabSpeedDial(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
			if ("fabMenu".equals(attrs.getAttributeName(i)))
				menuId = attrs.getAttributeResourceValue(i, 0);
		}
		fab = new FloatingActionButton(context);
		// The icon is fixed and the button always sits at the bottom end in this stub, whatever
		// the layout sets; the library takes them from its fabDrawable and fabGravity attributes.
		fab.setImageResource(android.R.drawable.ic_input_add);
		fab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openMenu();
			}
		});
		addView(fab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM));
	}

	public void setMenuListener(MenuListener menuListener) {
		this.menuListener = menuListener;
	}

	public void hide() {
		fab.hide();
	}

	public void show() {
		fab.show();
	}

	private void openMenu() {
		NavigationMenu menu = new NavigationMenu(getContext());
		if (menuId != 0)
			new MenuInflater(getContext()).inflate(menuId, menu);
		if (menuListener != null && !menuListener.onPrepareMenu(menu))
			return;
		menu.setCallback(new MenuBuilder.Callback() {
			@Override
			public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
				return menuListener != null && menuListener.onMenuItemSelected(item);
			}

			@Override
			public void onMenuModeChange(MenuBuilder menu) {
			}
		});
		new MenuPopupHelper(getContext(), menu, fab).show();
	}
}
