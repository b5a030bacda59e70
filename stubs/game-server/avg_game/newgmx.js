/* stand-in game server: placeholder engine */ window.newgmx = 1;
