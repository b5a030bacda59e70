/* stand-in game server: placeholder ext code, served for ext.js */ window.ext = 1;
