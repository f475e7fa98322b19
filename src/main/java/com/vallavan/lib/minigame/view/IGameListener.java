/*
 * Lets a control store and hand back the game model it downloads and launches.
 */
package com.vallavan.lib.minigame.view;

import com.leto.game.base.bean.MinigameResultBean;

public interface IGameListener {
    void setGameBean(MinigameResultBean.GameListModel bean);

    MinigameResultBean.GameListModel getGameBean();
}
