/*
 * Declares an empty activity whose callback handling is entirely inherited from
 * AbsWXCallbackActivity.
 */
package con.fddh.aiall.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity  {}
