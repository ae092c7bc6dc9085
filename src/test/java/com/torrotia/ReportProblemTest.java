/*
 * Walks Settings to the report-problem screen, fills in a ticket number and an email, and checks
 * that the upload button stays disabled until the email is well formed. Once sent, the upload
 * finishes asynchronously, so the app is settled until the screen's third step shows, and the last
 * report recorded by the test gateway is then read for its fields and attached file.
 */
package com.torrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.torrotia.ui.activities.ChildActivity;
import com.torrotia.ui.activities.ReportProblemActivity;

import gateway.SupportGateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings → Report a problem, with a good email and ticket, sends the report to the gateway. */
@RunWith(RobolectricTestRunner.class)
public class ReportProblemTest {
    @Test
    public void reportWithGoodEmailAndTicketReachesTheGateway() throws Exception {
        StartApp app = new StartApp();
        ChildActivity main = (ChildActivity) app.launchToMainScreen();
        ListView menu = (ListView) main.getSecondarySlideMenuFragment().getView().findViewById(R.id.actionbar_dropdown_list);
        // The loop has no break, so every row titled Settings is clicked; the menu holds one, so
        // one Settings screen opens.
        for (int i = 0; i < menu.getCount(); i++) {
            if (main.getString(R.string.option_menu_title_settings).equals(main.getSecondarySlideMenuFragment().getItems().get(i).getTitle())) {
                menu.performItemClick(null, i, i);
            }
        }
        app.settle();
        Activity report = app.tap(R.id.legal_report_problem);
        assertEquals(ReportProblemActivity.class, report.getClass());

        ((EditText) report.findViewById(R.id.report_problem_ticket_number)).setText("INC000000012345");
        ((EditText) report.findViewById(R.id.report_problem_email)).setText("me@example");
        // An email whose domain has no dot keeps the upload button disabled.
        assertFalse(report.findViewById(R.id.report_problem_upload_button).isEnabled());
        ((EditText) report.findViewById(R.id.report_problem_email)).setText("me@example.com");
        app.tap(R.id.report_problem_upload_button);
        // The upload completes off the main thread; up to 20 settles are allowed for step_03 to
        // become visible before the asserts run.
        for (int i = 0; i < 20 && report.findViewById(R.id.step_03).getVisibility() != View.VISIBLE; i++) {
            app.settle();
        }

        assertTrue(StartApp.texts(report).contains(report.getString(R.string.report_problem_sent)));
        // The gateway keeps every report in order, so the last entry is the one this upload sent.
        SupportGateway.Report sent = StartApp.GATEWAY.reports().get(StartApp.GATEWAY.reports().size() - 1);
        assertEquals("INC000000012345", sent.fields.get("Ticket"));
        assertEquals("me@example.com", sent.fields.get("Email"));
        // The report carries a non-empty file as well as its form fields.
        assertTrue(sent.file.length > 0);
    }
}
