app_dl_img_all.php
voice_dl_1.ogg
