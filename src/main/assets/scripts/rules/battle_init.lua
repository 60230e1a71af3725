-- Battle: the last player standing wins the round; three round wins end the match.
local walker = createActorProp("walker", "basicwalker", {-60, 0}, 0, true, false, false, 0)
linkActorProp(walker, "jumpdamage", -1)
createActorClass("walker", walker, "enemy_walker.png", true, 0, 0, 30, 28, {1}, 10)
