-- Title demo: the players keep the default props and the title screen's automatic controls.
setJumpRate(-670)
