/*
 * Runs the forms hub against the forms shipped with the app: the blank list, filling the catch
 * report, a skip rule, drafts and their deletion, delete dialogs across recreation, and
 * submitting. setUp mounts storage, copies the shipped forms and formconfig, and creates CMService
 * so that the hub's bind reaches it. The static helpers open a blank form, answer questions in
 * FormEntryActivity, and hand its result back to the hub. Waits go through await, which idles the
 * main looper and polls a condition.
 */
package com.belvaren.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvaren.cm.database.ContentGateway;
import com.belvaren.cm.service.CMService;
import com.belvaren.data.util.SubmissionStore;
import com.belvaren.demo.R;
import com.belvaren.forms.FormProcessor;
import com.belvaren.ui.fragment.DraftFormsFragment2;
import com.belvaren.ui.fragment.FormsListFragment;
import com.belvaren.util.FormFileUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.raltalor.collect.android.widgets.QuestionWidget;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The forms hub with the shipped catch report: the blank list, filling the form, a rule, a draft,
 * submitting.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FormsActivityTest {

    private Application app;
    private ActivityController<FormsActivity> formsScreen;
    private FormsActivity forms;
    /**
     * Created in setUp and destroyed in tearDown, so each test gets its own CM.
     */
    private ServiceController<CMService> service;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        installShippedForms(app);
        // The messenger service runs in the app's process: binding reaches it.
        Intent cm = new Intent(app, CMService.class);
        service = Robolectric.buildService(CMService.class, cm).create();
        // Binding to CMService now resolves to this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(cm.getComponent(), service.get().onBind(cm));
        formsScreen = Robolectric.buildActivity(FormsActivity.class).setup().visible();
        forms = formsScreen.get();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /** What the first run of the home screen installs (AssetCopyTask): the shipped forms and formconfig. */
    public static void installShippedForms(Application app) throws Exception {
        // Creates the form directories and copies the form assets. It then overwrites any existing
        // formconfig.properties in the forms path with the asset's copy.
        Collect.createODKDirs();
        FormFileUtils.copyFormAssets(app);
        InputStream config = app.getAssets().open("FormsConfig/formconfig.properties");
        Files.copy(config, new File(Collect.FORMS_PATH, "formconfig.properties").toPath(), StandardCopyOption.REPLACE_EXISTING);
        config.close();
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        // Makes 500 tries with a 20 ms sleep each, about 10 s in all. The condition is checked
        // right after each idle, and running out ends the wait with an AssertionError.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Taps the catch report in the blank list and opens the form it starts. */
    public static ActivityController<FormEntryActivity> openBlankForm(FormsActivity forms) throws Exception {
        final ExpandableListView list = (ExpandableListView) forms.findViewById(R.id.explistview_formsForms_blankForms);
        // The adapter is set once the form list has loaded.
        await(() -> list.getExpandableListAdapter() != null);
        list.expandGroup(0);
        View child = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        // With the group expanded, its header takes flat position 0, so the first child sits at 1.
        list.performItemClick(child, 1, list.getExpandableListAdapter().getChildId(0, 0));
        // The hub starts the form for a result with an edit action, and the test builds that
        // activity itself.
        Intent edit = shadowOf(forms).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        final ActivityController<FormEntryActivity> entry = Robolectric.buildActivity(FormEntryActivity.class, new Intent(edit)).setup();
        // The first question's widget appears in the holder once the form has loaded.
        await(() -> question(entry.get()) != null);
        return entry;
    }

    /** Hands the form's result back to the hub that started it (the request had no component). */
    public static Intent returnToHub(FormsActivity forms, Activity entry) {
        Intent result = shadowOf(entry).getResultIntent();
        // Without a component, the returned intent matches the request the hub made.
        shadowOf(forms).receiveResult(new Intent(entry.getIntent()).setComponent(null), shadowOf(entry).getResultCode(), result);
        return result;
    }

    private static QuestionWidget question(Activity entry) {
        ViewGroup holder = (ViewGroup) entry.findViewById(R.id.form_entry_question);
        // The holder's first child is taken as the shown question, or null while the holder is
        // empty.
        return holder.getChildCount() == 0 ? null : (QuestionWidget) holder.getChildAt(0);
    }

    /**
     * Depth-first search for the first view of the given type. A subtree that contains a match is
     * searched twice: once to test it and once to return the match.
     */
    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (type.isInstance(v)) {
                return type.cast(v);
            }
            if (v instanceof ViewGroup && find((ViewGroup) v, type) != null) {
                return find((ViewGroup) v, type);
            }
        }
        return null;
    }

    /** Answers the shown question (typed text, or the choice at that position) and taps Next. */
    public static void answer(Activity entry, Object value) {
        QuestionWidget widget = question(entry);
        // An Integer selects that spinner position, and anything else is cast to String for the
        // text field. A widget without that kind of view gives a NullPointerException.
        if (value instanceof Integer) {
            find(widget, Spinner.class).setSelection((Integer) value);
        } else {
            find(widget, EditText.class).setText((String) value);
        }
        entry.findViewById(R.id.form_entry_next).performClick();
    }

    private static String questionId(Activity entry) {
        // The last segment of the question's reference, such as "species" or "lat".
        return question(entry).getPrompt().getIndex().getReference().getNameLast();
    }

    @Test
    public void blankListShowsTheShippedFormAndASavedDraftCanBeDeleted() throws Exception {
        ExpandableListView list = (ExpandableListView) forms.findViewById(R.id.explistview_formsForms_blankForms);
        await(() -> list.getExpandableListAdapter() != null);
        // Group 0 is "Logbooks", and its first child is the catch report.
        assertEquals("Logbooks", ((TextView) list.getExpandableListAdapter().getGroupView(0, false, null, list)).getText().toString());
        assertEquals("Catch report", ((TextView) list.getExpandableListAdapter().getChildView(0, 0, true, null, list)).getText().toString());

        ActivityController<FormEntryActivity> entry = openBlankForm(forms);
        answer(entry.get(), "Albatross");
        entry.get().findViewById(R.id.form_entry_save_draft).performClick();
        // Saving a draft returns RESULT_OK with the instance URI as the result data.
        assertEquals(Activity.RESULT_OK, shadowOf(entry.get()).getResultCode());
        Cursor c = app.getContentResolver().query(shadowOf(entry.get()).getResultIntent().getData(),
                new String[] { "status", "instanceFilePath" }, null, null, null);
        assertTrue(c.moveToFirst());
        // The draft's row has the incomplete status and points to a file that exists.
        assertEquals(InstanceProviderAPI.STATUS_INCOMPLETE, c.getString(0));
        final File instance = new File(c.getString(1));
        c.close();
        assertTrue(instance.exists());

        // Replaces the hub's fragment with the draft list, then waits until it shows the single
        // draft.
        forms.getSupportFragmentManager().beginTransaction().replace(R.id.root_activity_forms, new DraftFormsFragment2()).commit();
        await(() -> forms.findViewById(R.id.list_draftForms) != null
                && ((ListView) forms.findViewById(R.id.list_draftForms)).getAdapter().getCount() == 1);
        final ListView drafts = (ListView) forms.findViewById(R.id.list_draftForms);
        drafts.getOnItemLongClickListener().onItemLongClick(drafts, null, 0, drafts.getAdapter().getItemId(0));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> drafts.getAdapter().getCount() == 0);
        // Confirming must empty the list and remove the instance file.
        assertFalse(instance.exists());
    }

    @Test
    public void aDraftDeleteConfirmedAfterTheScreenTurnedStillDeletesIt() throws Exception {
        ActivityController<FormEntryActivity> entry = openBlankForm(forms);
        answer(entry.get(), "Albatross");
        entry.get().findViewById(R.id.form_entry_save_draft).performClick();
        Cursor c = app.getContentResolver().query(shadowOf(entry.get()).getResultIntent().getData(),
                new String[] { "instanceFilePath" }, null, null, null);
        assertTrue(c.moveToFirst());
        final File instance = new File(c.getString(0));
        c.close();
        forms.getSupportFragmentManager().beginTransaction().replace(R.id.root_activity_forms, new DraftFormsFragment2()).commit();
        await(() -> forms.findViewById(R.id.list_draftForms) != null
                && ((ListView) forms.findViewById(R.id.list_draftForms)).getAdapter().getCount() == 1);
        ListView drafts = (ListView) forms.findViewById(R.id.list_draftForms);
        drafts.getOnItemLongClickListener().onItemLongClick(drafts, null, 0, drafts.getAdapter().getItemId(0));
        shadowOf(Looper.getMainLooper()).idle();

        // The hub is recreated between the long press and the confirmation. The dialog shown
        // afterwards must still delete the file.
        formsScreen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !instance.exists());
    }

    @Test
    public void aFormDeleteDialogClosesWhenTheScreenTurns() throws Exception {
        ExpandableListView list = (ExpandableListView) forms.findViewById(R.id.explistview_formsForms_blankForms);
        await(() -> list.getExpandableListAdapter() != null);
        FormsListFragment formList = (FormsListFragment) forms.getSupportFragmentManager().findFragmentById(R.id.root_activity_forms);
        // Position 1, together with the packed position of group 0, child 0, targets the catch
        // report.
        formList.onItemLongClick(list, null, 1, ExpandableListView.getPackedPositionForChild(0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        formsScreen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation, the latest dialog must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void ruleOfTheFormHidesTheCatchQuestionsWhenNotFishing() throws Exception {
        FormEntryActivity entry = openBlankForm(forms).get();
        answer(entry, "Albatross");
        // The second question is a spinner. Choice 0 leads next to species, while choice 1 skips
        // straight to lat.
        answer(entry, 0);
        assertEquals("species", questionId(entry));

        entry = openBlankForm(forms).get();
        answer(entry, "Albatross");
        answer(entry, 1);
        assertEquals("lat", questionId(entry));
    }

    @Test
    public void submittingBySatelliteProcessesTheFormIntoItsBinaryPayload() throws Exception {
        FormEntryActivity entry = openBlankForm(forms).get();
        answer(entry, "Albatross");
        answer(entry, 0);
        answer(entry, 0);
        // 60000 is over the 50000 kg limit, so the form shows the toast and stays on catch_kg
        // until 1200 is given.
        answer(entry, "60000");
        assertEquals("The catch must be between 0 and 50000 kg", ShadowToast.getTextOfLatestToast());
        assertEquals("catch_kg", questionId(entry));
        answer(entry, "1200");
        answer(entry, "-12.5");
        answer(entry, "-150.25");
        entry.findViewById(R.id.form_entry_send).performClick();
        // Sending finishes with RESULT_FIRST_USER rather than the RESULT_OK of a draft save.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(entry).getResultCode());

        final Intent result = returnToHub(forms, entry);
        // The instance id is the last path segment of the result URI.
        final long instanceId = Long.parseLong(result.getData().getLastPathSegment());
        final String[] instanceRow = new String[2];
        // The hub marks the instance submitted in the background. Each try copies the row's status
        // and file path out for later use.
        await(() -> {
            Cursor c = app.getContentResolver().query(result.getData(), new String[] { "status", "instanceFilePath" }, null, null, null);
            c.moveToFirst();
            instanceRow[0] = c.getString(0);
            instanceRow[1] = c.getString(1);
            c.close();
            return "submitted".equals(instanceRow[0]);
        });
        // The client request id of the first submission recorded for this instance. CM's queued
        // request must carry the same id.
        long clientId = SubmissionStore.getSubmissionsForForm(app, instanceId).get(0).getClientRequestId();
        // CM queues it, on its own thread, as a form for the satellite (request type 6).
        await(() -> {
            Cursor queued = ContentGateway.getRequests(app);
            boolean found = queued.moveToFirst();
            queued.close();
            return found;
        });
        Cursor request = ContentGateway.getRequests(app);
        assertTrue(request.moveToFirst());
        assertEquals(6, request.getInt(request.getColumnIndex("TYPE")));
        assertEquals(clientId, request.getLong(request.getColumnIndex("CLIENT_ID")));
        request.close();
        File instance = new File(instanceRow[1]);

        // What CM makes of it for the satellite: the processing file's binary template.
        String bits = new FormProcessor(app, new File(Collect.FORMS_PATH, "catch_report_processing.txt"))
                .processBinaryForm(instance);
        // The template yields 104 bits, and the catch weight fills the last 16 of them (104 - 88).
        // For example, 1200 is 0000010010110000.
        assertEquals(104, bits.length());
        assertEquals(1200, Integer.parseInt(bits.substring(88), 2));
    }
}
