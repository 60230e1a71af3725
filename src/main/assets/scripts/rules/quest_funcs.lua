-- BAM Quest: the countdown, coins and goals are the world's own; nothing is added here.
clearTitle()
