-- BAM Quest, level 1.
loadBack("sky.png")
loadMap("bamquest_firstlevel.tmx")
playMusic("quest_music")
