/*
 * Exercises the résumé screen, its header editor and its five section editors for work, education,
 * projects, training and certificates. The résumé screen starts each editor for a result: open()
 * takes that intent from the shadow and starts the editor, and back() waits for the editor to
 * finish and delivers its result back so the résumé screen reloads. The two share the pending
 * field, so each open must be followed by its own back before the next open. The dialog helpers
 * wait for newly shown dialogs, and the checks read both the screens' texts and the backend
 * store's rows.
 */
package com.calrilia.app.mgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * The résumé screen, its header editor and its five section editors, against the stand-in backend.
 */
public class ResumeTest extends AppHarness {
    /**
     * Intent of the editor most recently opened; back() passes it as the request the result
     * answers.
     */
    private Intent pending;

    /** The editor the activity just started for a result, started as the system would. */
    private <T extends Activity> T open(Activity from, Class<T> cls) {
        // Takes the next activity the screen started for a result; checking its class catches the
        // wrong editor being opened.
        pending = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), pending.getComponent().getClassName());
        return start(cls, pending);
    }

    /** Waits for the editor to finish with the toast, then hands its result back to the résumé screen. */
    private void back(Activity resume, Activity editor, String toast) {
        waitFor(editor::isFinishing);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // Delivers the editor's result code and data to the résumé screen as the system would when
        // an activity started for a result finishes.
        shadowOf(resume).receiveResult(pending, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    private static AlertDialog dialogAfter(View tap) {
        // Remembers the current latest dialog so a stale one from an earlier step is not taken for
        // the one this tap opens; the wait needs a different dialog that is also showing.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Opens the field's choice dialog, clicks the item whose text equals label, and checks the
     * field now shows it; if no item matches, it fails with "not offered".
     */
    private static void choose(Activity a, int id, String label) {
        AlertDialog d = dialogAfter(a.findViewById(id));
        ListView list = d.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(label)) {
                shadowOf(d).clickOnItem(i);
                assertEquals(label, text(a, id));
                return;
            }
        }
        throw new AssertionError(label + " not offered");
    }

    /** Presses OK and lets the dialog's button message through (it waits behind the next frame). */
    private static void press(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !d.isShowing());
    }

    private static void date(Activity a, int id, int year, int month, int day) {
        DatePickerDialog d = (DatePickerDialog) dialogAfter(a.findViewById(id));
        // DatePicker months count from zero, so month 3 is passed as 2.
        d.updateDate(year, month - 1, day);
        press(d);
    }

    private static View rowWith(ViewGroup list, String text) {
        // Returns the first child row whose texts contain the given text.
        for (int i = 0; i < list.getChildCount(); i++) if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        throw new AssertionError(text + " not listed");
    }

    @Test
    public void myResumeShowsHeaderAndFiveSections() throws Exception {
        loginPerson();
        MainActivity main = startMain();
        main.findViewById(R.id.main_tab_item_my).performClick();
        main.findViewById(R.id.tv_xtgl_xgjl).performClick();
        ResumeActivity resume = follow(main, ResumeActivity.class);
        // The header and the five sections come from six requests; wait for all of them.
        waitFor(() -> texts(resume).containsAll(Arrays.asList("张三", "叉车操作证", "性别：男", "出生年月：1990-01", "联系方式：13800000001",
                "示例物流有限公司", "2016-03~2020-04", "2012-07~2016-02", "示例职业技术学校", "2009-09~2012-06", "物流管理",
                "仓库条码化改造", "2018-05~2018-11", "示例职业培训中心", "叉车操作与安全", "2017-04")));
    }

    @Test
    public void headerIsCreatedWhenMissingThenEdited() throws Exception {
        loginPerson();
        // Removing the only stored résumé header makes the résumé screen ask whether to create
        // one.
        backend.store().getAsJsonArray("resumes").remove(0);
        ResumeActivity resume = start(ResumeActivity.class);
        assertEquals("是否创建?", dialogMessage());
        assertEquals("还没有创建简历", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Confirming starts the header editor for a result.
        press(ShadowAlertDialog.getLatestAlertDialog());
        MyResumeActivity edit = open(resume, MyResumeActivity.class);
        type(edit, R.id.my_resume_tv_xm, "李四");
        choose(edit, R.id.my_resume_tv_xb, "女");
        // Only year and month are kept: 1995, 3, 1 shows as "出生年月：1995-03".
        date(edit, R.id.my_resume_tv_csny, 1995, 3, 1);
        date(edit, R.id.my_resume_tv_cjgzsj, 2015, 7, 1);
        type(edit, R.id.my_resume_tv_xjzd, "示例市西区");
        type(edit, R.id.my_resume_tv_lxfs, "13900000009");
        choose(edit, R.id.my_resume_tv_qzzt, "离职-随时到岗");
        choose(edit, R.id.my_resume_tv_qwzw, "司机");
        type(edit, R.id.my_resume_tv_xzyq, "6000");
        choose(edit, R.id.my_resume_tv_gzxz, "兼职");
        type(edit, R.id.my_resume_tv_dzyx, "lisi@example");
        // An email without a domain dot is refused with a toast and the editor stays open.
        edit.findViewById(R.id.save_btn).performClick();
        assertEquals("请输入电子邮箱", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.my_resume_tv_dzyx, "lisi@example.com");
        edit.findViewById(R.id.save_btn).performClick();
        back(resume, edit, "保存成功！");
        waitFor(() -> texts(resume).contains("李四"));
        assertTrue(texts(resume).containsAll(Arrays.asList("性别：女", "出生年月：1995-03", "联系方式：13900000009")));
        JsonObject saved = backend.store().getAsJsonArray("resumes").get(0).getAsJsonObject();
        // The first-job date is stored as year-month, "2015-07".
        assertEquals("2015-07", saved.get("firstJobTime").getAsString());
        assertEquals("司机", saved.get("qwzw").getAsString());

        resume.findViewById(R.id.resume_iv_user_xx_edit).performClick();
        MyResumeActivity again = open(resume, MyResumeActivity.class);
        waitFor(() -> texts(again).contains("lisi@example.com"));
        assertTrue(texts(again).containsAll(Arrays.asList("1995-03", "2015-07", "离职-随时到岗", "兼职")));
        type(again, R.id.my_resume_tv_xm, "李四娘");
        again.findViewById(R.id.save_btn).performClick();
        back(resume, again, "保存成功！");
        waitFor(() -> texts(resume).contains("李四娘"));
        // Saving the edit updated the existing header instead of adding a second one.
        assertEquals(1, backend.store().getAsJsonArray("resumes").size());
    }

    /**
     * Adds a record through the section's editor, edits it from its row, then deletes it, each time
     * checking the résumé screen's section after the editor returns.
     */
    private void addEditDelete(int addId, int listId, Class<? extends Activity> cls, String table, Consumer<Activity> fill,
                               List<String> shown, List<String> loaded, int nameId, String changed, Consumer<JsonObject> stored) throws Exception {
        loginPerson();
        // The section's row count in the store is taken before the screen loads; the list must
        // show that many rows, then one more after adding, then the same count after deleting.
        int seeded = backend.store().getAsJsonArray(table).size();
        ResumeActivity resume = start(ResumeActivity.class);
        ViewGroup list = resume.findViewById(listId);
        // The header and each section arrive from separate requests, so both the name and the
        // section's row count are awaited.
        waitFor(() -> texts(resume).contains("张三") && list.getChildCount() == seeded);

        resume.findViewById(addId).performClick();
        Activity add = open(resume, cls);
        fill.accept(add);
        add.findViewById(R.id.save_btn).performClick();
        back(resume, add, "保存成功！");
        waitFor(() -> list.getChildCount() == seeded + 1 && texts(list).containsAll(shown));
        // The new record is appended after the seeded ones and linked to résumé "jl01".
        JsonObject row = backend.store().getAsJsonArray(table).get(seeded).getAsJsonObject();
        assertEquals("jl01", row.get("jianliId").getAsString());
        // Only the certificates test passes an extra check on the stored record; the others pass
        // null.
        if (stored != null) stored.accept(row);

        // The row's edit icon opens the editor for that record, with the delete button shown.
        rowWith(list, shown.get(0)).findViewById(R.id.iv_jian_jie).performClick();
        Activity edit = open(resume, cls);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.delete_btn).getVisibility());
        waitFor(() -> texts(edit).containsAll(loaded));
        type(edit, nameId, changed);
        edit.findViewById(R.id.save_btn).performClick();
        back(resume, edit, "保存成功！");
        waitFor(() -> texts(list).contains(changed));
        // The old name is gone and the store size is still seeded + 1, so the record was changed
        // in place.
        assertFalse(texts(list).contains(shown.get(0)));
        assertEquals(seeded + 1, backend.store().getAsJsonArray(table).size());

        rowWith(list, changed).findViewById(R.id.iv_jian_jie).performClick();
        Activity delete = open(resume, cls);
        waitFor(() -> texts(delete).contains(changed));
        delete.findViewById(R.id.delete_btn).performClick();
        back(resume, delete, "删除成功！");
        waitFor(() -> !texts(list).contains(changed));
        assertEquals(seeded, list.getChildCount());
        assertEquals(seeded, backend.store().getAsJsonArray(table).size());
    }

    @Test
    public void workHistory() throws Exception {
        addEditDelete(R.id.work_exp_add, R.id.resume_layout_gzjl_list, WorkExpActivity.class, "gzjl", a -> {
            type(a, R.id.work_exp_gsmc, "示例园林公司");
            choose(a, R.id.work_exp_sshy, "园林绿化");
            type(a, R.id.work_exp_zwmc, "绿化工");
            // Entry 2020-05-01 and leaving 2021-06-01 appear on the row as "2020-05~2021-06".
            date(a, R.id.work_exp_rzsj, 2020, 5, 1);
            date(a, R.id.work_exp_lzsj, 2021, 6, 1);
            type(a, R.id.work_exp_sqyx, "5000");
            type(a, R.id.work_exp_gzms, "修剪绿植");
        }, Arrays.asList("示例园林公司", "2020-05~2021-06", "绿化工", "修剪绿植"),
                Arrays.asList("园林绿化", "2020-05", "2021-06", "5000"), R.id.work_exp_gsmc, "示例绿化公司", null);
    }

    @Test
    public void education() throws Exception {
        addEditDelete(R.id.educational_exp_add, R.id.resume_layout_jyjl_list, EducationalExpActivity.class, "jyjl", a -> {
            type(a, R.id.edu_exp_xxmc, "示例大学");
            type(a, R.id.edu_exp_sxzy, "园艺");
            choose(a, R.id.edu_exp_zgxl, "本科");
            choose(a, R.id.edu_exp_sftz, "非统招");
            date(a, R.id.edu_exp_rxsj, 2013, 9, 1);
            date(a, R.id.edu_exp_bysj, 2017, 6, 1);
        }, Arrays.asList("示例大学", "2013-09~2017-06", "园艺", "本科"),
                Arrays.asList("非统招", "2013-09", "2017-06"), R.id.edu_exp_xxmc, "示例学院", null);
    }

    @Test
    public void projects() throws Exception {
        addEditDelete(R.id.project_exp_add, R.id.resume_layout_xmjl_list, ProjectExpActivity.class, "xmjl", a -> {
            type(a, R.id.projec_exp_xmmc, "园区改造");
            date(a, R.id.projec_exp_kssj, 2019, 2, 1);
            date(a, R.id.projec_exp_jssj, 2019, 8, 1);
            type(a, R.id.projec_exp_xmms, "负责苗木栽种");
        }, Arrays.asList("园区改造", "2019-02~2019-08", "负责苗木栽种"),
                Arrays.asList("2019-02", "2019-08"), R.id.projec_exp_xmmc, "园区扩建", null);
    }

    @Test
    public void training() throws Exception {
        addEditDelete(R.id.training_exp_add, R.id.resume_layout_pxjl_list, TrainingExpActivity.class, "pxjl", a -> {
            date(a, R.id.training_exp_kssj, 2018, 1, 1);
            date(a, R.id.training_exp_jssj, 2018, 2, 1);
            type(a, R.id.training_exp_pxjg, "示例培训学校");
            type(a, R.id.training_exp_pxkc, "电工基础");
        }, Arrays.asList("示例培训学校", "2018-01~2018-02", "电工基础"),
                Arrays.asList("2018-01", "2018-02"), R.id.training_exp_pxjg, "示例技工学校", null);
    }

    @Test
    public void certificates() throws Exception {
        // A temporary file filled from a fixed base64 string is offered as the picked picture; its
        // length is later compared with what the backend serves.
        File image = Files.createTempFile("cert", ".png").toFile();
        Files.write(image.toPath(), java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC"));
        addEditDelete(R.id.certificate_add, R.id.resume_layout_certificate_list, CertificateActivity.class, "hdzs", a -> {
            type(a, R.id.certificate_tv_zsmc, "电工证");
            date(a, R.id.certificate_tv_hdsj, 2021, 3, 18);
            // The editor shows the full day, while the résumé row shows only "2021-03".
            assertEquals("2021-03-18", text(a, R.id.certificate_tv_hdsj));
            a.findViewById(R.id.register_add).performClick();
            assertEquals("com.donkingliang.imageselector.ImageSelectorActivity", pickImage(a, image).getComponent().getClassName());
            // The upload toast is awaited so the record is saved with the uploaded picture's name
            // and path.
            waitFor(() -> "图片上传成功".equals(ShadowToast.getTextOfLatestToast()));
        }, Arrays.asList("电工证", "2021-03"), Arrays.asList("2021-03-18"), R.id.certificate_tv_zsmc, "高压电工证",
                // the stored record names the uploaded picture, which the backend serves at filePath + fileName
                row -> assertEquals(image.length(), served(row.get("filePath").getAsString() + row.get("fileName").getAsString())));
    }

    private static <T extends Activity> T edit(Class<T> cls, String id) {
        // Starts an editor directly, without the résumé screen, for record id within résumé
        // "jl01"; a null id opens it for a new record.
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("jianliID", "jl01").putExtra("id", id));
    }

    @Test
    public void missingOrShortDatesLoadAsTheyAre() throws Exception {
        loginPerson();
        // Rows are altered in the store before any editor starts, so each editor loads the
        // missing, null or year-only values.
        JsonObject header = storeRow("resumes", "id", "jl01"), work = storeRow("gzjl", "id", "gz01"), school = storeRow("jyjl", "id", "jy01");
        header.remove("birthday");
        header.addProperty("firstJobTime", "2012");
        work.add("startData", JsonNull.INSTANCE);
        work.addProperty("endData", "2020");
        school.remove("startDate");
        school.addProperty("endDate", "2012");
        storeRow("hdzs", "id", "zs01").addProperty("hdsj", "2017");
        storeRow("xmjl", "id", "xm01").addProperty("startDate", "2019");
        MyResumeActivity resume = edit(MyResumeActivity.class, "jl01");
        waitFor(() -> texts(resume).contains("zhangsan@example.com"));
        // A removed birthday loads as an empty field, and the year-only first-job time "2012"
        // shows unchanged.
        assertEquals("", text(resume, R.id.my_resume_tv_csny));
        assertEquals("2012", text(resume, R.id.my_resume_tv_cjgzsj));
        WorkExpActivity job = edit(WorkExpActivity.class, "gz01");
        waitFor(() -> texts(job).contains("负责仓库出入库管理和月度盘点。"));
        assertEquals("", text(job, R.id.work_exp_rzsj));
        assertEquals("2020", text(job, R.id.work_exp_lzsj));
        EducationalExpActivity edu = edit(EducationalExpActivity.class, "jy01");
        waitFor(() -> "2012".equals(text(edu, R.id.edu_exp_bysj)));
        assertEquals("", text(edu, R.id.edu_exp_rxsj));
        CertificateActivity cert = edit(CertificateActivity.class, "zs01");
        waitFor(() -> "2017".equals(text(cert, R.id.certificate_tv_hdsj)));
        ProjectExpActivity project = edit(ProjectExpActivity.class, "xm01");
        waitFor(() -> "2019".equals(text(project, R.id.projec_exp_kssj)));
    }

    @Test
    public void certificateKeepsItsDayAndOffersAPictureWhenItHasNone() throws Exception {
        loginPerson();
        JsonObject row = storeRow("hdzs", "id", "zs01");
        // Empty file name and path mean the certificate has no picture, so the editor offers the
        // add button and no image view.
        row.addProperty("fileName", "");
        row.addProperty("filePath", "");
        CertificateActivity cert = edit(CertificateActivity.class, "zs01");
        waitFor(() -> texts(cert).contains("叉车操作证"));
        assertEquals("2017-04-20", text(cert, R.id.certificate_tv_hdsj));
        assertTrue(cert.findViewById(R.id.register_add) != null && cert.findViewById(R.id.register_image) == null);
        cert.findViewById(R.id.save_btn).performClick();
        waitFor(cert::isFinishing);
        // Saving without changes keeps the stored full day "2017-04-20" instead of trimming it to
        // a month.
        assertEquals("2017-04-20", row.get("hdsj").getAsString());
    }

    @Test
    public void pickersListTheRowsOfAPageWhoseTotalIsLarger() throws Exception {
        loginPerson();
        serveAnswers();
        // The reply claims a total of 12 but carries one row; both pickers must still offer that
        // one row, "园林绿化".
        answer = "{\"code\":200,\"result\":{\"total\":12,\"rows\":[{\"enumValue\":\"1\",\"enumName\":\"园林绿化\"}]}}";
        choose(start(MyResumeActivity.class), R.id.my_resume_tv_qwzw, "园林绿化");
        choose(edit(WorkExpActivity.class, null), R.id.work_exp_sshy, "园林绿化");
    }

    private static long served(String url) {
        try {
            // A missing content length gives -1, which fails the length comparison; an IOException
            // is rethrown as an AssertionError.
            return new java.net.URL(url).openConnection().getContentLengthLong();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
