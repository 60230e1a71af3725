-- BAM Quest: music for the level.
playMusic("quest_music")
