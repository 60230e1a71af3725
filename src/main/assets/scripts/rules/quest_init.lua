-- BAM Quest: coins to collect and walkers to stomp, placed by the maps by class name.
local coin = createActorProp("coin", "powerup", {0, 0}, 0, true, true, false, 0)
local coinclass = createActorClass("coin", coin, "coin.png", false, 0, 0, 24, 24, {1}, 10)
setActorClassSpecial(coinclass, "forces_immune", true)

-- A walker defeats a player it touches, and is defeated when a player lands on it.
local walker = createActorProp("walker", "basicwalker", {-60, 0}, 0, true, false, false, 0)
linkActorProp(walker, "jumpdamage", -1)
createActorClass("walker", walker, "enemy_walker.png", true, 0, 0, 30, 28, {1}, 10)
