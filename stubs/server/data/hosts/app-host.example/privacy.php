<h3>Politica de privacidad</h3><p>La aplicacion no recoge datos personales. Las listas y favoritos se guardan solo en el dispositivo.</p>
