/* stand-in game server: the version file that GameUpdate checks */
{"newgmx":1,"gamecode":1,"zip":2.0,"files":["game.js","ext.js"]}
