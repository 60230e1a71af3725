-- Title demo: nothing happens to the players but running and jumping.
clearTitle()
