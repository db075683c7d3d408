package tw.com.gartavan.app.scss12.schapp.models.suggest;

import app.core.ApiCallback;

/**
 * 意見信箱的選單與 QA 列表回呼：選單項 onDialogItemClick(position, "dialog")、QA 範本 onDialogItemClick(position, "QA")、
 * QA 管理 onItemAction(position, "edit"|"top"|"del")。
 */
public interface SuggestActionListener extends ApiCallback {
}
