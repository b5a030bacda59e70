/* stand-in game server: placeholder role info */ window.roleInfo = {};
