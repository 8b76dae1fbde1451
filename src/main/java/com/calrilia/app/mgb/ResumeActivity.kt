/*
 * Shows the signed-in user's resume on one screen: the basic details plus five lists of work,
 * education, project, training and certificate entries. initView starts six loads numbered 1 to 6.
 * onSuccess routes each answer by that number, either to fill the header or to rebuild one list.
 * The resume id from answer 1 is kept in jianliId and passed to every add or edit screen. Each of
 * those screens opens with its own request code from 1001 to 1006, and onActivityResult reloads
 * only the matching section when that screen returns the same code.
 */
package com.calrilia.app.mgb

import android.app.AlertDialog
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonObject
import com.calrilia.app.mgb.consts.User
import com.calrilia.app.mgb.utils.DisplayUtil

class ResumeActivity :BaseActivity() {
    /**
     * Resume id read from the code 1 answer. It stays empty until that answer arrives, or if the
     * answer has no id, so an add screen opened before then receives an empty string.
     */
    private var jianliId = ""

    override fun initView() {
        setAndroidNativeLightStatusBar(false)
        val statusHeight=getStatusBarHeight(this)
        // The bar's height is dip2px of 40 plus the status bar height. The top padding of
        // statusHeight set below pushes the bar's content under the status bar rather than behind
        // it.
        val topLp=LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,DisplayUtil.dip2px(this,40f)+statusHeight)
        findViewById<View>(R.id.top_layout).setLayoutParams(topLp)
        findViewById<View>(R.id.top_layout).setPadding(0, statusHeight, 0, 0)

        val backButton=findViewById<Button>(R.id.common_back)
        backButton.setOnClickListener {
            finish()
        }
        val titleText=findViewById<TextView>(R.id.common_title_text)
        titleText.text="个人简历"

        //添加
        findViewById<TextView>(R.id.work_exp_add).setOnClickListener {
            // Opened without an "id" extra, unlike the edit icon on each row, so the target screen
            // gets only the resume id. Request code 1002 is matched again in onActivityResult.
            val intent = Intent(this, WorkExpActivity::class.java)
            intent.putExtra("jianliID",jianliId)
            startActivityForResult(intent, 1002)
        }

        findViewById<TextView>(R.id.educational_exp_add).setOnClickListener {
            val intent = Intent(this, EducationalExpActivity::class.java)
            intent.putExtra("jianliID",jianliId)
            startActivityForResult(intent, 1003)
        }

        findViewById<TextView>(R.id.project_exp_add).setOnClickListener {
            val intent = Intent(this, ProjectExpActivity::class.java)
            intent.putExtra("jianliID",jianliId)
            startActivityForResult(intent, 1004)
        }

        findViewById<TextView>(R.id.training_exp_add).setOnClickListener {
            val intent = Intent(this, TrainingExpActivity::class.java)
            intent.putExtra("jianliID",jianliId)
            startActivityForResult(intent, 1005)
        }

        findViewById<TextView>(R.id.certificate_add).setOnClickListener {
            val intent = Intent(this, CertificateActivity::class.java)
            intent.putExtra("jianliID",jianliId)
            startActivityForResult(intent, 1006)
        }
        // All six loads start here. The five list loads send an empty map, so none of them relies
        // on jianliId having been set by load 1 first.
        findJlData()
        findGzjlData()
        findJyjlData()
        findXmjlData()
        findPxjlData()
        findHdzsData()
    }

    //根据id查询简历
    private fun findJlData(){
        val map = HashMap<String, String>()
        map["userId"] = User.getUser()["id"].asString
        // Number 1 selects the header branch of onSuccess. The user id is read from
        // User.getUser().
        getPost("getByUserIdForWX", map, 1, false)
    }
    //查询简历工作经历
    private fun findGzjlData(){
        val map = HashMap<String, String>()
        // The map is empty, and the number 2 is what routes the answer to the work list. The four
        // loads below follow the same pattern with numbers 3 to 6.
        getPost("getGzjlByUserIdForWX", map,2, false)
    }
    //根据简历id查询简历教育经历
    private fun findJyjlData(){
        val map = HashMap<String, String>()
        getPost("getJyjlByJianliIdForWX", map,3, false)
    }
    //根据简历id查询简历项目经历
    private fun findXmjlData(){
        val map = HashMap<String, String>()
        getPost("getXmjlByJianliIdForWx", map,4, false)
    }
    //根据简历id查询简历培训经历
    private fun findPxjlData(){
        val map = HashMap<String, String>()
        getPost("getPxjlByJianLiIdForWX", map,5, false)
    }

    //根据简历id查询简历荣誉证书
    private fun findHdzsData(){
        val map = HashMap<String, String>()
        getPost("getHdzslByJianliIdForWx", map,6, false)
    }



    /**
     * Dispatches on code, the number each find call passes. Code 1 fills the header; codes 2 to 6
     * each clear and refill one list. For a list, a missing or JSON-null result, or a total of 0,
     * leaves that list empty after the clear.
     */
    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        if (code==1){
            if (obj["result"]!=null&&!obj["result"].isJsonNull){
                val data =obj["result"].asJsonObject
                // A missing or JSON-null id becomes an empty string. The same guard is repeated
                // for name, sex, birthday and phone, so a partial record still fills the header.
                jianliId=if (data["id"]!=null&&!data["id"].isJsonNull){
                    data["id"].asString
                }else{
                    ""
                }
                findViewById<TextView>(R.id.resume_tv_name).text=if (data["name"]!=null&&!data["name"].isJsonNull){
                    data["name"].asString
                }else{
                    ""
                }
                findViewById<TextView>(R.id.resume_tv_sex).text="性别："+if (data["sex"]!=null&&!data["sex"].isJsonNull){
                    data["sex"].asString
                }else{
                    ""
                }

                val birthday=if (data["birthday"]!=null&&!data["birthday"].isJsonNull){
                    data["birthday"].asString
                }else{
                    ""
                }
                // take(7) keeps year and month, so "1995-06-15" becomes "1995-06". An empty
                // birthday leaves only the label.
                findViewById<TextView>(R.id.resume_tv_birthday).text="出生年月："+birthday.take(7)
                findViewById<TextView>(R.id.resume_tv_phone).text="联系方式："+if (data["phone"]!=null&&!data["phone"].isJsonNull){
                    data["phone"].asString
                }else{
                    ""
                }
                val editIv=findViewById<ImageView>(R.id.resume_iv_user_xx_edit)//编辑
                // Each code 1 answer replaces this listener, so the icon always edits the most
                // recently loaded record. Request code 1001 makes onActivityResult reload the
                // header.
                editIv.setOnClickListener {
                    val intent = Intent(this, MyResumeActivity::class.java)
                    intent.putExtra("id",data["id"].asString)
                    startActivityForResult(intent, 1001)
                }

            }else{
                // Reached when result is missing or null, meaning the user has no resume yet.
                val createDialog = AlertDialog.Builder(this)
                    .setTitle("还没有创建简历")
                    .setPositiveButton("确定") { p0, _ ->
                        p0.cancel()
                        // Opens the editor without an "id" extra. A 1001 result from it then
                        // reruns findJlData.
                        startActivityForResult(Intent(this, MyResumeActivity::class.java), 1001)
                    }
                    .setNegativeButton("取消") { p0, _ ->
                        p0.cancel()
                        finish()
                    }
                    .create()
                // Not cancelable, so back presses and outside touches cannot dismiss it. The user
                // must either create a resume or leave this screen through the negative button.
                createDialog.setCancelable(false)
                createDialog.setMessage("是否创建?")
                createDialog.show()
            }
        }else if (code==2){
            val layout = findViewById<LinearLayout>(R.id.resume_layout_gzjl_list)
            // The list is cleared before the result check. A reload therefore never stacks
            // duplicate rows, and an empty answer also removes old rows.
            layout.removeAllViews()
            //加载工作经历
            if (obj["result"]!=null&&!obj["result"].isJsonNull){
                val data =obj["result"].asJsonObject
                // A total of 0 skips reading rows at all. When total is above 0, rows alone
                // decides how many entries are drawn.
                val total=data["total"].asInt
                if (total>0){
                    val rows= data["rows"].asJsonArray
                    // The loop runs over the rows returned, which a paged answer can hold fewer of
                    // than "total".
                    for (i in 0 until rows.size()){
                        addGzjlView(rows[i].asJsonObject)
                    }
                }

            }
        }else if (code==3){
            // Same clear-then-refill flow as code 2, here for education entries. Codes 4 to 6
            // below repeat it for projects, training and certificates.
            val layout = findViewById<LinearLayout>(R.id.resume_layout_jyjl_list)
            layout.removeAllViews()
            //加载教育经历
            if (obj["result"]!=null&&!obj["result"].isJsonNull){
                val data =obj["result"].asJsonObject
                val total=data["total"].asInt
                if (total>0){
                    val rows= data["rows"].asJsonArray
                    for (i in 0 until rows.size()){
                        addJyjlView(rows[i].asJsonObject)
                    }
                }

            }
        }else if (code==4){
            val layout = findViewById<LinearLayout>(R.id.resume_layout_xmjl_list)
            layout.removeAllViews()
            //加载项目经历
            if (obj["result"]!=null&&!obj["result"].isJsonNull){
                val data =obj["result"].asJsonObject
                val total=data["total"].asInt
                if (total>0){
                    val rows= data["rows"].asJsonArray
                    for (i in 0 until rows.size()){
                        addXmjlView(rows[i].asJsonObject)
                    }
                }

            }
        }else if (code==5){
            val layout = findViewById<LinearLayout>(R.id.resume_layout_pxjl_list)
            layout.removeAllViews()
            //加载培训经历
            if (obj["result"]!=null&&!obj["result"].isJsonNull){
                val data =obj["result"].asJsonObject
                val total=data["total"].asInt
                if (total>0){
                    val rows= data["rows"].asJsonArray
                    for (i in 0 until rows.size()){
                        addPxjlView(rows[i].asJsonObject)
                    }
                }

            }
        }else if (code==6){
            val layout = findViewById<LinearLayout>(R.id.resume_layout_certificate_list)
            layout.removeAllViews()
            //加载证书
            if (obj["result"]!=null&&!obj["result"].isJsonNull){
                val data =obj["result"].asJsonObject
                val total=data["total"].asInt
                if (total>0){
                    val rows= data["rows"].asJsonArray
                    for (i in 0 until rows.size()){
                        addHdzsView(rows[i].asJsonObject)
                    }
                }

            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both codes must match, so the child screen has to set a result code equal to its request
        // code. Any other result reloads nothing, such as 0 when the child closes without setting
        // one.
        if (requestCode == 1001 && resultCode == 1001) {//用户相关信息编辑
            findJlData()
        }else if (requestCode == 1002 && resultCode == 1002) {//工作经历
            // Only the affected section is fetched again, and its onSuccess branch clears that
            // list before refilling it.
            findGzjlData()
        }else if (requestCode == 1003 && resultCode == 1003) {//教育经历
            findJyjlData()
        }else if (requestCode == 1004 && resultCode == 1004) {//项目经历
            findXmjlData()
        }else if (requestCode == 1005 && resultCode == 1005) {//培训经历
            findPxjlData()
        }else if (requestCode == 1006 && resultCode == 1006) {//证书
            findHdzsData()
        }
    }

    //工作经历
    private fun addGzjlView(data:JsonObject) {
        // Inflated with no parent, so layout_ attributes on the item's root are ignored. The
        // list's default LinearLayout params apply when the row is added below.
        val view = LayoutInflater.from(this).inflate(R.layout.layout_jj_gzjj_item, null) as LinearLayout
        view.findViewById<TextView>(R.id.company_name).text=data["companyName"].asString
        // This row reads the keys startData and endData, while the other row builders read
        // startDate and endDate.
        val startDate=data["startData"].asString
        val endDate=data["endData"].asString
        // Both dates are cut to at most 7 characters. The row shows year and month as a range,
        // e.g. "2018-03~2020-07".
        view.findViewById<TextView>(R.id.start_to_end_time).text=startDate.take(7)+"~"+endDate.take(7)
        view.findViewById<TextView>(R.id.zwmc).text=data["zwmc"].asString
        view.findViewById<TextView>(R.id.gzms).text=data["gzms"].asString
        // The edit icon passes both the row id and the resume id, so WorkExpActivity opens an
        // existing entry. A 1002 result reloads the whole work list.
        view.findViewById<ImageView>(R.id.iv_jian_jie).setOnClickListener {
            val intent = Intent(this, WorkExpActivity::class.java)
            intent.putExtra("id",data["id"].asString)
            intent.putExtra("jianliID",jianliId)
            startActivityForResult(intent, 1002)
        }

        // Rows are appended in the order the answer lists them.
        findViewById<LinearLayout>(R.id.resume_layout_gzjl_list).addView(view)

    }
    //学历
    private fun addJyjlView(data:JsonObject) {
        val view = LayoutInflater.from(this).inflate(R.layout.layout_jj_jjjl_item, null) as LinearLayout
        view.findViewById<TextView>(R.id.schoole_name).text=data["schooleName"].asString
        val startDate=data["startDate"].asString
        val endDate=data["endDate"].asString
        // Same 7-character cut as the work row, so "2015-09-01" to "2019-06-30" shows as
        // "2015-09~2019-06".
        view.findViewById<TextView>(R.id.start_to_end_time).text=startDate.take(7)+"~"+endDate.take(7)
        view.findViewById<TextView>(R.id.sxzy).text=data["sxzy"].asString
        view.findViewById<TextView>(R.id.xl).text=data["xl"].asString
        view.findViewById<ImageView>(R.id.iv_jian_jie).setOnClickListener {
            val intent = Intent(this, EducationalExpActivity::class.java)
            // Passing the row id opens this entry for editing. A 1003 result reloads the education
            // list.
            intent.putExtra("id",data["id"].asString)
            intent.putExtra("jianliID",jianliId)
            startActivityForResult(intent, 1003)
        }
        findViewById<LinearLayout>(R.id.resume_layout_jyjl_list).addView(view)

    }
    //项目经历
    private fun addXmjlView(data:JsonObject) {
        val view = LayoutInflater.from(this).inflate(R.layout.layout_jj_xmjl_item, null) as LinearLayout
        view.findViewById<TextView>(R.id.xmmc).text=data["xmmc"].asString
        val startDate=data["startDate"].asString
        val endDate=data["endDate"].asString
        view.findViewById<TextView>(R.id.start_to_end_time).text=startDate.take(7)+"~"+endDate.take(7)
        view.findViewById<TextView>(R.id.xmms).text=data["xmms"].asString
        view.findViewById<ImageView>(R.id.iv_jian_jie).setOnClickListener {
            val intent = Intent(this, ProjectExpActivity::class.java)
            // Row id plus resume id open the project entry for editing. A 1004 result on return
            // reloads the project list.
            intent.putExtra("id",data["id"].asString)
            intent.putExtra("jianliID",jianliId)
            startActivityForResult(intent, 1004)
        }
        findViewById<LinearLayout>(R.id.resume_layout_xmjl_list).addView(view)

    }
    //培训经历
    private fun addPxjlView(data:JsonObject) {
        val view = LayoutInflater.from(this).inflate(R.layout.layout_jj_pxjl_item, null) as LinearLayout
        view.findViewById<TextView>(R.id.pxjg).text=data["pxjg"].asString
        val startDate=data["startDate"].asString
        val endDate=data["endDate"].asString
        view.findViewById<TextView>(R.id.start_to_end_time).text=startDate.take(7)+"~"+endDate.take(7)
        view.findViewById<TextView>(R.id.pxkc).text=data["pxkc"].asString
        view.findViewById<ImageView>(R.id.iv_jian_jie).setOnClickListener {
            val intent = Intent(this, TrainingExpActivity::class.java)
            // Row id plus resume id open the training entry for editing. A 1005 result on return
            // reloads the training list.
            intent.putExtra("id",data["id"].asString)
            intent.putExtra("jianliID",jianliId)
            startActivityForResult(intent, 1005)
        }
        findViewById<LinearLayout>(R.id.resume_layout_pxjl_list).addView(view)

    }
    //证书
    private fun addHdzsView(data:JsonObject) {
        val view = LayoutInflater.from(this).inflate(R.layout.layout_jj_hdzs_item, null) as LinearLayout
        view.findViewById<TextView>(R.id.zsmc).text=data["zsmc"].asString
        val hdsj=data["hdsj"].asString
        // Certificates have a single date, hdsj, shown as year and month alone with no range.
        view.findViewById<TextView>(R.id.start_to_end_time).text=hdsj.take(7)
        view.findViewById<ImageView>(R.id.iv_jian_jie).setOnClickListener {
            val intent = Intent(this, CertificateActivity::class.java)
            intent.putExtra("id",data["id"].asString)
            intent.putExtra("jianliID",jianliId)
            // A 1006 result on return refreshes the certificate list.
            startActivityForResult(intent, 1006)
        }
        findViewById<LinearLayout>(R.id.resume_layout_certificate_list).addView(view)

    }

    /**
     * Returns activity_resume, the layout that holds every view id looked up in this class,
     * including the five list containers the row builders append to.
     */
    override fun setContentLayout(): Int {
        return R.layout.activity_resume
    }
}
