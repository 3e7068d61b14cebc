/*
 * Declares an empty activity whose payment callback handling is entirely inherited from
 * AbsWXPayCallbackActivity.
 */
package con.fddh.aiall.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {}
