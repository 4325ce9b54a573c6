/*
 * Carries one ExtraOption in a public field, which the constructor sets from its argument.
 */
package com.cyvivex.yifangdong.event;

import com.cyvivex.yifangdong.ui.sellhouse.util.ExtraOption;

/**
 * 添加更多细节
 */
public class AddMoreDetailEvent {

    public ExtraOption extraOption;

    public AddMoreDetailEvent(ExtraOption extraOption) {
        this.extraOption = extraOption;
    }
}
