<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Game</title></head>
<body style="background: transparent">
<p><a href="app://live2d_load?avatar_data=1,1,1,1,1,1,1,1,1,1,1,1,1,1&amp;ckey=a,b&amp;pose=1&amp;group=1&amp;height=1&amp;skin=1">Avatar</a></p>
<p><a href="app://bgm?name=bgm_01">BGM</a> <a href="app://bgm_stop">Stop</a></p>
<p><a href="app://volume?cast=1">Volume</a></p>
<p><a href="iab-inapp:item1">Buy item1</a></p>
</body></html>
