/*
 * Covers the profile list screen with two tokens, the first of them selected, added before
 * ServerListActivity is built. Helpers idle the main looper before reading RecyclerView rows. They
 * open a row's menu or the list's options and pick an item by its text, and they press buttons on
 * the latest AlertDialog. The tests check the resulting ProfileManager state for selection,
 * rename, delete, a change of verification code and a drag in sort mode, and whether the screen
 * finishes.
 */
package com.miterio.idexpert_c.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.os.Looper;
import android.view.View;
import android.widget.*;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.manager.ProfileManager;
import com.miterio.idexpert_c.model.view.CommonUI.Verification.Verificationa;
import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import testsupport.*;

/** The profile list: select one, rename, re-protect or delete one from its menu, sort them. */
@RunWith(RobolectricTestRunner.class)
public class ServerListActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * ProfileManager as ProfileDb.emptyDbMode sets it up for this context. The tokens below are
     * added to it.
     */
    private final ProfileManager profiles = ProfileDb.emptyDbMode(ctx);
    private Profile first, second;
    private ServerListActivity activity;

    @Before public void setUp() {
        first = Phone.addToken(ctx, "A000000001");
        second = Phone.addToken(ctx, "B000000002");
        // Selecting the first token lets the delete test show the selection moving to the next
        // profile.
        first.setSelected(PreferenceManager.getDefaultSharedPreferences(ctx));
        // The screen is built after both tokens exist, so its list shows two rows.
        activity = Robolectric.buildActivity(ServerListActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        idle();
        // Idling first lets the list lay out, because a row not laid out has no view holder.
        return ((RecyclerView) activity.findViewById(R.id.profile_recycler_view)).findViewHolderForAdapterPosition(position).itemView;
    }

    private int rows() {
        idle();
        return ((RecyclerView) activity.findViewById(R.id.profile_recycler_view)).getAdapter().getItemCount();
    }

    /** Opens the row's menu (or with R.id.profile_options_button the list's options) and picks the option with this text. */
    private void menu(int position, int option) {
        menu(position, R.id.profile_menu_button, option);
    }

    /**
     * The menu is an androidx AlertDialog, while the confirm dialogs are read through
     * ShadowAlertDialog. Every item whose text matches is clicked, and if none matches, nothing
     * happens.
     */
    private void menu(int position, int button, int option) {
        row(position).findViewById(button).performClick();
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
        // A name of blanks only is not kept, and the full name falls back to the account.
        assertEquals(first.getAccount(), profiles.getProfile(first.getSn()).getFullName());
    }

    @Test public void deletingTheSelectedProfileSelectsTheNextAndTheLastClosesTheList() {
        menu(0, R.string.option_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The delete confirmation names the profile by its full name.
        assertEquals(ctx.getString(R.string.confirm_delete_profile, first.getFullName()), shadowOf(confirm).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, rows());
        assertEquals(second.getSn(), profiles.getSelectProfile().getSn());
        // One profile is left, so the list stays open. Deleting the last one, below, finishes the
        // screen.
        assertFalse(activity.isFinishing());

        menu(0, R.string.option_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(profiles.getProfileList().isEmpty());
        assertTrue(activity.isFinishing());
    }

    /**
     * Enters a code in the PIN dialog and presses OK, which both the check and the new-code steps
     * need.
     */
    private static void type(String code) {
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_pin)).setText(code);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test public void aNewVerificationCodeIsSetOnlyAfterTheCurrentOne() throws Exception {
        String current = new Verificationa(activity, null).encrypt_sha("1234");
        first.setEnableVerifyProtection(1);
        first.setVerificationState(2);
        first.setVerificationCode(current);
        // The protection is saved before a fresh screen is built, so its menu offers changing the
        // code.
        profiles.updateProfile(first);
        activity = Robolectric.buildActivity(ServerListActivity.class).setup().get();

        menu(0, R.string.option_verification);
        // A wrong current code shows verification_code_mismatch, and the stored digest stays
        // unchanged.
        type("9999");
        assertEquals(ctx.getString(R.string.verification_code_mismatch), message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(current, profiles.getProfile(first.getSn()).getVerificationCode());

        menu(0, R.string.option_verification);
        type("1234");
        assertArrayEquals(new CharSequence[]{ctx.getString(R.string.protection_choice_fido), ctx.getString(R.string.protection_choice_code)},
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());   // the phone has a fingerprint too
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        type("5678");                                        // the new code, then once more to confirm it
        type("5678");
        assertEquals(ctx.getString(R.string.protection_enabled), message());
        assertEquals(new Verificationa(activity, null).encrypt_sha("5678"), profiles.getProfile(first.getSn()).getVerificationCode());
    }

    @Test public void aProfileDraggedInSortModeKeepsItsNewPlace() throws Exception {
        menu(0, R.id.profile_options_button, R.string.option_sort);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.done_button).getVisibility());
        // ItemTouchHelper's report of a long press on the first row dragged onto the second and let go
        Field field = ServerListActivity.class.getDeclaredField("touchCallback");
        field.setAccessible(true);
        ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) field.get(activity);
        RecyclerView list = activity.findViewById(R.id.profile_recycler_view);
        RecyclerView.ViewHolder dragged = list.findViewHolderForAdapterPosition(0);
        assertTrue(drag.onMove(list, dragged, list.findViewHolderForAdapterPosition(1)));
        drag.clearView(list, dragged);
        // Done leaves sort mode and hides the button. The asserted order shows the new order was
        // saved to ProfileManager.
        activity.findViewById(R.id.done_button).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.done_button).getVisibility());
        List<String> order = profiles.getProfileList().stream().map(Profile::getSn).collect(Collectors.toList());
        assertEquals(List.of(second.getSn(), first.getSn()), order);
    }
}
