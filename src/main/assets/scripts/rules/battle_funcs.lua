-- Battle: when a player is defeated and one is left, that one wins the round.
function checkWinner()
  if numAlivePlayers() <= 1 then
    setArenaWinner(getSurvivorNum())
    centerTitle(getWinnerName() .. " WINS")
    if getArenaWins(getSurvivorNum()) >= 3 then
      endLevel()
    else
      newRound()
      resetMap()
    end
  end
end
addDirectorFunc("onDefeatPlayer", "checkWinner()")
