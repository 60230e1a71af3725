-- Arena 1: one screen with a ledge, wrapping at the sides.
loadBack("sky.png")
loadMap("arena1.tmx")
