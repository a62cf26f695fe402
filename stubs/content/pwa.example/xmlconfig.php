<?xml version="1.0" encoding="UTF-8"?>
<config>
  <mobile>
    <contact>
      <contact1_title>Studio line</contact1_title>
      <contact1_info>tel:+15145550100</contact1_info>
      <contact2_title>Newsroom</contact2_title>
      <contact2_info>mailto:news@std.example</contact2_info>
      <contact3_title>Contest rules</contact3_title>
      <contact3_info>http://std.example/contests</contact3_info>
    </contact>
    <custom_links>
      <link1_title>Website</link1_title>
      <link1_url>http://std.example/</link1_url>
      <link2_title>Events</link2_title>
      <link2_url>http://std.example/events</link2_url>
    </custom_links>
  </mobile>
  <distributor_targeting>
    <android>dist=stdapp-android</android>
  </distributor_targeting>
  <now_playing_information>
    <allow_explicit_album_art>1</allow_explicit_album_art>
  </now_playing_information>
</config>
