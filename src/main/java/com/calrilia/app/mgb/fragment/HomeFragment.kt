/*
 * Builds the home screen. It sizes the top bar to sit below the status bar, sends taps to other
 * activities or to MainActivity tabs, and fills a banner, a two-column task grid, a news list and
 * a scrolling headline. Each getPost call carries an integer tag (1 banner images, 2 latest tasks,
 * 3 notices, 4 order acceptance), and onSuccess branches on that same number. The headline marquee
 * is rebuilt by dongHua whenever a layout pass changes the widths stored in marqueeWidths.
 * HomeTaskAdapter receives this fragment, and bidding and jieDan both ask for confirmation in a
 * dialog before posting.
 */
package com.calrilia.app.mgb.fragment

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.calrilia.app.mgb.AgreementActivity
import com.calrilia.app.mgb.HistoryTaskActivity
import com.calrilia.app.mgb.InsuranceOrderActivity
import com.calrilia.app.mgb.IntroductionActivity
import com.calrilia.app.mgb.InvestedInfoActivity
import com.calrilia.app.mgb.KfActivity
import com.calrilia.app.mgb.MainActivity
import com.calrilia.app.mgb.MyInsuranceActivity
import com.calrilia.app.mgb.MyTaskActivity
import com.calrilia.app.mgb.MyTaxationActivity
import com.calrilia.app.mgb.NewsActivity
import com.calrilia.app.mgb.R
import com.calrilia.app.mgb.TaxationOrderActivity
import com.calrilia.app.mgb.TenderInfoActivity
import com.calrilia.app.mgb.ZxxqActivity
import com.calrilia.app.mgb.adapter.HomeNewAdapter
import com.calrilia.app.mgb.adapter.HomeTaskAdapter
import com.calrilia.app.mgb.net.StringCallback
import com.calrilia.app.mgb.utils.DisplayUtil
import com.calrilia.app.mgb.utils.GlideImageLoader
import com.calrilia.app.mgb.view.MaxHeightRecyclerView
import com.youth.banner.Banner

/**
 * Sets up all views and starts its requests in onActivityCreated, so every requireView lookup here
 * expects the view to exist already.
 */
class HomeFragment : BaseFragment() {

    /**
     * Created in onActivityCreated and filled by onSuccess, which reaches both adapters through
     * safe calls.
     */
    private var taskAdapter: HomeTaskAdapter? = null
    private var newAdapter: HomeNewAdapter? = null
    /**
     * Holds the container width and text width that dongHua last used. It starts at (-1, -1) so
     * the first real layout pass, whose widths are zero or more, always differs and starts the
     * marquee.
     */
    private var marqueeWidths = Pair(-1, -1)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setAndroidNativeLightStatusBar(false)

        // Worked example: a 24px status bar plus 40dp at density 2 (80px) gives a 104px bar. The
        // 24px top padding set below keeps the 80px of content clear of the status bar.
        val statusBarHeight = getStatusBarHeight(requireContext())
        val topBarHeight = statusBarHeight + DisplayUtil.dip2px(requireContext(), 40f)
        val topLayoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, topBarHeight)
        requireView().findViewById<View>(R.id.top_layout).layoutParams = topLayoutParams
        requireView().findViewById<View>(R.id.top_layout).setPadding(0, statusBarHeight, 0, 0)
        // INVISIBLE rather than GONE, so the back button still takes its space and the title
        // position matches other screens that use the same top bar.
        requireView().findViewById<Button>(R.id.common_back).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.common_title_text).text = "首页"

        requireView().findViewById<ImageView>(R.id.home_join).setOnClickListener {
            val intent = Intent(requireContext(), AgreementActivity::class.java)
            // AgreementActivity is opened with type 1 from the join image.
            intent.putExtra("type", 1)
            startActivity(intent)
        }

        // Latest tasks are shown two per row.
        requireView().findViewById<MaxHeightRecyclerView>(R.id.layout_zx_work).layoutManager = GridLayoutManager(requireContext(), 2)
        taskAdapter = HomeTaskAdapter(requireContext(), this)
        requireView().findViewById<MaxHeightRecyclerView>(R.id.layout_zx_work).adapter = taskAdapter

        requireView().findViewById<MaxHeightRecyclerView>(R.id.layout_zx_new).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<MaxHeightRecyclerView>(R.id.layout_zx_new).addItemDecoration(
            DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
        )
        newAdapter = HomeNewAdapter(requireContext())
        requireView().findViewById<MaxHeightRecyclerView>(R.id.layout_zx_new).adapter = newAdapter

        // dongHua runs again only when a layout pass changes the widths it reads, so the marquee
        // keeps scrolling through other layout passes.
        view?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                // This listener is never removed, so it runs on every global layout for as long as
                // the view lives. The width check is what keeps it cheap.
                val widths = Pair(requireView().findViewById<LinearLayout>(R.id.home_tv_message_top_layout).width,
                    requireView().findViewById<TextView>(R.id.home_tv_message_top).width)
                if (widths != marqueeWidths) {
                    marqueeWidths = widths
                    dongHua()
                }
            }
        })

        // Switches tabs on the host activity instead of opening a new screen, so this cast
        // requires the fragment to live inside MainActivity.
        requireView().findViewById<TextView>(R.id.home_zxrw_more_tv).setOnClickListener {
            (requireActivity() as MainActivity).openWork()
        }

        requireView().findViewById<TextView>(R.id.home_tv_my).setOnClickListener {
            (requireActivity() as MainActivity).openMy()
        }

        requireView().findViewById<TextView>(R.id.home_tv_introduce).setOnClickListener {
            openActivity(IntroductionActivity::class.java)
        }

        requireView().findViewById<TextView>(R.id.home_tv_customer).setOnClickListener {
            openActivity(KfActivity::class.java)
        }

        requireView().findViewById<TextView>(R.id.home_zxzx_more_tv).setOnClickListener {
            openActivity(NewsActivity::class.java)
        }

        requireView().findViewById<TextView>(R.id.home_tv_task_received).setOnClickListener {
            openActivity(MyTaskActivity::class.java)
        }

        requireView().findViewById<TextView>(R.id.home_tv_historical_mission).setOnClickListener {
            openActivity(HistoryTaskActivity::class.java)
        }

        requireView().findViewById<TextView>(R.id.home_tv_invested_information).setOnClickListener {
            openActivity(InvestedInfoActivity::class.java)
        }

        requireView().findViewById<TextView>(R.id.home_tv_my_insurance).setOnClickListener {
            openActivity(MyInsuranceActivity::class.java)
        }

        requireView().findViewById<TextView>(R.id.home_tv_insurance_order).setOnClickListener {
            openActivity(InsuranceOrderActivity::class.java)
        }

        requireView().findViewById<TextView>(R.id.home_tv_my_taxation).setOnClickListener {
            openActivity(MyTaxationActivity::class.java)
        }

        requireView().findViewById<TextView>(R.id.home_tv_taxation_order).setOnClickListener {
            openActivity(TaxationOrderActivity::class.java)
        }

        // Banner images use request tag 1, which onSuccess hands to fitBanner.
        rotationPost()

        // Asks for the first page of up to 8 latest tasks under tag 2, which fills taskAdapter.
        val map = HashMap<String, Any>()
        map["page"] = 1
        map["pagesize"] = 8
        getPost("getZuixinFabuzhongRwListForWX", map, 2, false)

        // Notices use tag 3 and fill both the news list and the headline marquee.
        getPost("getShouyeRwNoticeListForWX", HashMap(), 3, false)
    }

    /**
     * Slides the headline from one container-width right of its place to one text-width left of
     * it, so the text enters from the right edge and leaves fully off the left. Example: a 600px
     * container and a 900px text travel 1500px in 15 s, about 100px/s. Because the duration is
     * fixed, a longer text moves faster.
     */
    private fun dongHua() {
        val fromXDelta = requireView().findViewById<LinearLayout>(R.id.home_tv_message_top_layout).width.toFloat()

        val toXDelta = (requireView().findViewById<TextView>(R.id.home_tv_message_top).width * -1).toFloat()

        val mAnimation = TranslateAnimation(   // 移动动画
            fromXDelta, // fromXDelta 这个参数表示动画开始的点离当前View X坐标上的差值
            toXDelta, // toXDelta, 这个参数表示动画结束的点离当前View X坐标上的差值
            0f,
            0f
        )

        // Each pass takes 15 000 ms. fillAfter keeps the view at its end offset whenever the
        // repeats finish.
        mAnimation.duration = (1000 * 15).toLong()
        mAnimation.repeatCount = 999999
        mAnimation.fillAfter = true
        // Assigning the animation replaces any earlier one on this view, so each width change
        // restarts the scroll with the new distances.
        requireView().findViewById<TextView>(R.id.home_tv_message_top).animation = mAnimation
    }

    /**
     * Layout resource this fragment hands to BaseFragment.
     */
    override fun setContentLayout(): Int {
        return R.layout.fragment_home
    }

    /**
     * Confirms a bid on the task with the given id, then posts it with its own callback instead of
     * a numeric tag, because the success step needs that id to open TenderInfoActivity.
     */
    fun bidding(id: String) {
        val builder = AlertDialog.Builder(activity)
            .setTitle("温馨提示")
            .setPositiveButton("确定") { dialog, which ->
                dialog?.cancel()
                val map = HashMap<String, Any>()
                map["rwTaskId"] = id
                getPost("toubiaoClickForWX", map, object : StringCallback(){
                    override fun onStart() {
                        // dialogInt is shared across requests. The progress dialog is shown only
                        // when the count rises from 0, and onCancel dismisses it only when the
                        // count falls back to 0, so overlapping requests share one progress
                        // dialog.
                        if (dialogInt == 0){
                            ProgressDialog()
                        }
                        dialogInt++
                    }

                    override fun onNext(t: String?) {
                        // A null or empty body is treated as a timeout, and parsing is skipped.
                        if (t == null || t.isEmpty()){
                            showDialog("请求超时", "服务暂不可用,请稍后重试", 0)
                            return
                        }
                        try {
                            val element = JsonParser.parseString(t)
                            if (element.isJsonObject){
                                val obj = element.asJsonObject
                                val code = obj["code"]
                                // Only code 200 opens the tender screen. Any other code goes to
                                // errorResult with the whole object. A missing code field or
                                // malformed JSON throws and is reported by the catch below.
                                if (code.asInt == 200) {
                                    val intent =
                                        Intent(
                                            requireContext(),
                                            TenderInfoActivity::class.java
                                        )
                                    intent.putExtra("id", id)
                                    startActivity(
                                        intent
                                    )
                                }else{
                                    errorResult(obj)
                                }
                            }
                        }catch (e: Exception){
                            e.printStackTrace()
                            showDialog("服务错误", e.message, 0)
                        }
                    }

                    override fun onCancel() {
                        dialogInt--
                        if (dialogInt == 0){
                            dismiss()
                        }
                    }

                    override fun onError(t: Throwable?) {
                        showDialog("请求超时", "网络连接失败，请检查！", 0)
                    }

                })
            }
            .setNegativeButton("取消") { dialog, which ->
                dialog?.cancel()
            }

        val dialog = builder.create()
        // With cancel disabled, back presses and outside touches leave the dialog open, so it
        // closes only through one of its two buttons.
        dialog.setCancelable(false)
        dialog.setMessage("确定投标吗?")
        dialog.show()
    }

    /**
     * Confirms taking the order with this id, then posts it under tag 4. On success, onSuccess
     * shows the acceptance message.
     */
    fun jieDan(id: String){
        val builder = AlertDialog.Builder(activity)
            .setTitle("温馨提示")
            .setPositiveButton("确定") { dialog, which ->
                dialog?.cancel()
                val map = HashMap<String, Any>()
                map["id"] = id
                getPost("jiedanForWX", map, 4, false)
            }
            .setNegativeButton("取消") { dialog, which ->
                dialog?.cancel()
            }

        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setMessage("确定接受此订单吗?")
        dialog.show()
    }

    /**
     *  获取数据成功
     */
    override fun onSuccess(obj: JsonObject, code: Int, isRefresh: Boolean) {
        // Each element of result is read as a string, usually an image address, for the banner. An
        // empty array leads fitBanner to fall back to its built-in image.
        if (code == 1){
            val resultArray = obj["result"].asJsonArray
            if (resultArray == null || resultArray.size() <= 0) {
                fitBanner(arrayListOf())
            } else {
                val strings = arrayListOf<Any>()
                for (it in resultArray){
                    strings.add(it.asString)
                }
                fitBanner(strings)
            }
        }else if (code == 2){
            val resultArray = obj["result"].asJsonArray
            // setData receives the raw array. Showing it is left to HomeTaskAdapter.
            taskAdapter?.setData(resultArray)
        }else if (code == 3){
            val resultArray = obj["result"].asJsonArray
            newAdapter?.setData(resultArray)

            // The first notice becomes the headline. Its title is trimmed, and a missing or
            // JSON-null title gives an empty string. If the new text changes the text width, the
            // layout listener restarts the marquee.
            if (resultArray != null && resultArray.size() > 0) {
                val json = resultArray[0].asJsonObject
                requireView().findViewById<TextView>(R.id.home_tv_message_top).text = if (json["title"] != null && !json["title"].isJsonNull) json["title"].asString.trim() else ""
                // The click handler keeps this first notice, so tapping the headline opens
                // ZxxqActivity with that notice's id. The id is read only at tap time.
                requireView().findViewById<LinearLayout>(R.id.home_tv_message_top_layout).setOnClickListener {
                    val intent = Intent(context, ZxxqActivity::class.java)
                    intent.putExtra("id", json["id"].asString)
                    startActivity(intent)
                }
            }
        }else if (code == 4){
            // Shown only for a successful jieDan request.
            showDialog(null, "接单成功！", 0)
        }
    }

    /**
     * Kept separate so the banner request can be issued again on its own with the same tag 1.
     */
    private fun rotationPost(){
        getPost("getImgArrayForWx", HashMap(), 1, false)
    }

    /**
     * Takes a list of Any so it can hold image address strings or a drawable resource id. If the
     * list is empty, the local banner1 image is added so the Banner always has at least one item.
     * Every setter runs on the same view before start, which comes last. Images switch every 3000
     * ms.
     */
    private fun fitBanner(imageArray: ArrayList<Any>) {

        if (imageArray.size == 0) {
            imageArray.add(R.mipmap.banner1)
        }

        requireView().findViewById<Banner>(R.id.home_banner).setBannerStyle(1)
        //设置图片加载器
        requireView().findViewById<Banner>(R.id.home_banner).setImageLoader(GlideImageLoader())
        //设置图片集合
        requireView().findViewById<Banner>(R.id.home_banner).setImages(imageArray)
        //设置轮播时间
        requireView().findViewById<Banner>(R.id.home_banner).setDelayTime(3000)
        //设置指示器位置（当banner模式中有指示器时）
        requireView().findViewById<Banner>(R.id.home_banner).setIndicatorGravity(6)
        //banner设置方法全部调用完毕时最后调用
        requireView().findViewById<Banner>(R.id.home_banner).start()
    }

}
