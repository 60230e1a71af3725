-- The title arena: a long floor for the four players of the demo.
loadBack("sky.png")
loadMap("bamquest_title.tmx")
