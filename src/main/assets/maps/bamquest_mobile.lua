-- BAM Quest, every later level.
loadBack("sky.png")
loadMap("bamquest_mobile.tmx")
playMusic("quest_music")
