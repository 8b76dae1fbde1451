/*
 * Receives WeChat Pay results by handing the launching intent, and any later one from onNewIntent,
 * to the SDK API object, which calls back onResp. A pay response shows a toast for error, cancel
 * or completion and then closes the activity, while requests are ignored.
 */
package com.calrilia.app.mgb.wxapi

import android.content.Intent

import com.calrilia.app.mgb.BaseActivity
import com.calrilia.app.mgb.R
import com.calrilia.app.mgb.utils.shortToast
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : BaseActivity(), IWXAPIEventHandler {
    /** 微信支付接口  */
    private var api: IWXAPI? = null
    override fun initView() {
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
        api?.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntent returns this delivery; api is non-null only
        // after initView has run.
        setIntent(intent)
        api!!.handleIntent(intent, this)
    }

    override fun onReq(baseReq: BaseReq?) {}
    override fun onResp(baseResp: BaseResp) {
        // Only pay responses are handled, and any other type leaves the activity open.
        if (baseResp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            when {
                baseResp.errCode == BaseResp.ErrCode.ERR_COMM -> {
                    shortToast(this,"支付发生错误，请重试")
                    finish()
                }
                baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    shortToast(this,"您已取消支付")
                    finish()
                }
                else -> {
                    shortToast(this,"支付完成")
                    finish()
                }
            }
        }
    }

    override fun setContentLayout(): Int = R.layout.pay_result
}
