/* stand-in game server: placeholder game code */ window.gamecode = 1;
