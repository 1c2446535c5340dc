package com.miterio.idexpert_c.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.os.Looper;
import android.view.View;
import android.widget.*;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.manager.ProfileManager;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import testsupport.*;

/** The profile list: select one, rename one from its menu, delete from its menu. */
@RunWith(RobolectricTestRunner.class)
public class ServerListActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ProfileManager profiles = ProfileDb.emptyDbMode(ctx);
    private Profile first, second;
    private ServerListActivity activity;

    @Before public void setUp() {
        first = Phone.addToken(ctx, "A000000001");
        second = Phone.addToken(ctx, "B000000002");
        first.setSelected(PreferenceManager.getDefaultSharedPreferences(ctx));
        activity = Robolectric.buildActivity(ServerListActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        idle();
        return ((RecyclerView) activity.findViewById(R.id.profile_recycler_view)).findViewHolderForAdapterPosition(position).itemView;
    }

    private int rows() {
        idle();
        return ((RecyclerView) activity.findViewById(R.id.profile_recycler_view)).getAdapter().getItemCount();
    }

    /** Opens the row's menu and picks the option with this text. */
    private void menu(int position, int option) {
        row(position).findViewById(R.id.profile_menu_button).performClick();
        ListView items = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (ctx.getString(option).equals(items.getItemAtPosition(i))) items.performItemClick(null, i, i);
        }
        idle();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test public void tappingAProfileSelectsItAndClosesTheList() {
        assertEquals(2, rows());
        row(1).findViewById(R.id.profile_row).performClick();
        assertEquals(second.getSn(), profiles.getSelectProfile().getSn());
        assertTrue(activity.isFinishing());
    }

    @Test public void renameFromTheMenuAndABlankNameFallsBackToTheAccount() {
        menu(0, R.string.option_rename);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.profile_name_edit_text)).setText("Work");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Work", profiles.getProfile(first.getSn()).getFullName());

        menu(0, R.string.option_rename);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.profile_name_edit_text)).setText("  ");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(first.getAccount(), profiles.getProfile(first.getSn()).getFullName());
    }

    @Test public void deletingTheSelectedProfileSelectsTheNextAndTheLastClosesTheList() {
        menu(0, R.string.option_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.confirm_delete_profile, first.getFullName()), shadowOf(confirm).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, rows());
        assertEquals(second.getSn(), profiles.getSelectProfile().getSn());
        assertFalse(activity.isFinishing());

        menu(0, R.string.option_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(profiles.getProfileList().isEmpty());
        assertTrue(activity.isFinishing());
    }
}
