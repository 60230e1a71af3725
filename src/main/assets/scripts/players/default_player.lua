-- The player classes and their props. Each class draws its props from <class>_guy.png.
-- The props are locked so that they outlive the clearing of every new arena.
lockProperties()
local guy = createPlayerProp("guy", 1, 1, 20, "none", "none", -1, "_guy.png", 0, 0, 24, 38,
                             {1, 2, 2, 1, 1, 2, 1, 1, 1, 1, 1}, 10)
unlockProperties()
setDefaultPlayerProp(guy)

addPlayerClass("red")
addPlayerClass("blue")
addPlayerClass("green")
addPlayerClass("yellow")
